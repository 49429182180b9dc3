package com.almworks.jira.structure.api.extension;

import com.almworks.integers.LongSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells which structures another product works with, and how to show that product.
 */
public interface StructureIntegrationDetails {
  String getProductIconUrl();

  /** @return those of the structures that the product works with, or null if none */
  @Nullable
  LongSet selectIntegratedStructures(@NotNull LongSet structureIds);
}
