package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.composition.CompositeAttributeLoader;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A provider of a fixed set of loaders, registered by the subclass's constructor.
 */
public class SimpleAttributeProvider implements AttributeLoaderProvider {
  private final Map<AttributeSpec<?>, AttributeLoader<?>> myLoaders = new LinkedHashMap<>();

  protected void registerLoader(@NotNull AttributeLoader<?> loader) {
    myLoaders.put(loader.getAttributeSpec(), loader);
  }

  /**
   * Registers loaders of one spec as one: each value comes from the first loader that gives one.
   */
  @SafeVarargs
  protected final <T> void registerCompositeLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeLoader<T>... loaders) {
    registerLoader(CompositeAttributeLoader.create(spec, Arrays.asList(loaders)));
  }

  /**
   * @return the loader registered for the spec; else one registered for the spec in another
   * format, for the caller to convert
   */
  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) {
    AttributeLoader<?> loader = myLoaders.get(attributeSpec);
    if (loader != null) return loader;
    AttributeSpec<?> anyFormat = attributeSpec.as(ValueFormat.ANY);
    for (Map.Entry<AttributeSpec<?>, AttributeLoader<?>> e : myLoaders.entrySet()) {
      if (e.getKey().as(ValueFormat.ANY).equals(anyFormat)) return e.getValue();
    }
    return null;
  }
}
