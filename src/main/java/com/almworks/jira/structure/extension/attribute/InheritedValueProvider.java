/*
 * Creates loaders for the "inherit" attribute. The spec's parameters name the attribute whose
 * value is inherited and may set a forceParentValue flag, and both are handed to
 * InheritedValueLoader. Any other attribute id, or an inherit spec without a usable attribute
 * parameter, gets null, so this provider supplies no loader for it.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.basic.InheritedValueLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InheritedValueProvider implements AttributeLoaderProvider {
  private static final String INHERIT = "inherit";

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
    throws StructureProviderException
  {
    String id = attributeSpec.getId();
    if (!INHERIT.equals(id)) {
      return null;
    }

    // The flag is read from the spec's parameters and passed to InheritedValueLoader unchanged.
    boolean forceParentValue = attributeSpec.getParams().getBoolean("forceParentValue");
    return createInheritedLoader(attributeSpec, forceParentValue);
  }

  @Nullable
  private <T> AttributeLoader<T> createInheritedLoader(AttributeSpec<T> attributeSpec, boolean forceParentValue) {
    // The dependent attribute is read from the parameters using the requested spec's own format,
    // so its value type matches what the caller asked for. Without it there is no loader.
    AttributeSpec<T> dependentAttribute = attributeSpec.getParams().getAttributeParameter(attributeSpec.getFormat());
    if (dependentAttribute == null) {
      return null;
    }
    return new InheritedValueLoader<>(attributeSpec, dependentAttribute, forceParentValue);
  }
}
