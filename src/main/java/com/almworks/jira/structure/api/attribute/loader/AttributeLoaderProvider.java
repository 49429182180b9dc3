package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.error.StructureProviderException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An extension that creates loaders for the attributes it serves.
 */
public interface AttributeLoaderProvider {
  /**
   * @return a loader for the spec, or for a spec that differs only in format; null if the
   * provider does not serve the attribute
   */
  @Nullable
  AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
    throws StructureProviderException;
}
