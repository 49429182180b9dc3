/*
 * Turns a text attribute into an HTML attribute by running its value through Jira's wiki renderer.
 * The provider answers only the wiki-render id and reads the source attribute from the spec's
 * text-format parameter. It then hands that source and the renderer to a derived loader, which
 * renders each value as it is loaded.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiRenderingProvider implements AttributeLoaderProvider {
  public static final String ID = "wiki-render";
  public static final String TYPE_WIKI = "wiki";

  private final RendererManager myRendererManager;

  public WikiRenderingProvider(RendererManager rendererManager) {
    myRendererManager = rendererManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> spec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    // A loader is built only when all three conditions hold: the id matches, the spec names a text
    // source attribute, and the renderer manager returns the wiki renderer. If any one fails, the
    // method returns null, meaning no loader for this spec.
    if (spec.getId().equals(ID)) {
      AttributeSpec<String> dependency = spec.getParams().getAttributeParameter(ValueFormat.TEXT);
      if (dependency != null) {
        JiraRendererPlugin renderer = getAtlassianWikiRenderer();
        if (renderer != null) {
          // The result spec is the requested spec re-typed as HTML, while the dependency stays
          // text, so the loader maps one string to another.
          return new WikiRenderingLoader(spec.as(ValueFormat.HTML), dependency, renderer);
        }
      }
    }
    return null;
  }

  @Nullable private JiraRendererPlugin getAtlassianWikiRenderer() {
    return myRendererManager.getRendererForType("atlassian-wiki-renderer");
  }

  private static class WikiRenderingLoader extends SimpleDerivedAttributeLoader<String, String> {
    @NotNull private final JiraRendererPlugin myRenderer;

    public WikiRenderingLoader(@NotNull AttributeSpec<String> spec, @NotNull AttributeSpec<String> dependency, @NotNull JiraRendererPlugin renderer) {
      super(spec, dependency);
      myRenderer = renderer;
    }

    @Override
    protected String getValue(@Nullable String value, @NotNull DerivedAttributeContext context) {
      // A missing source value stays missing rather than being rendered as empty text, and no
      // render context is passed to the renderer.
      return value == null ? null : myRenderer.render(value, null);
    }
  }
}
