package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the attribute system's own loaders may learn about the request beyond the public context.
 */
public interface SystemAttributeLoaderContext extends AttributeLoaderContext {
  /**
   * @return spec of the forest the values are loaded for, or null for a forest given as is
   */
  @Nullable
  ForestSpec getBaseForestSpec();

  @NotNull
  ForestValidationMeta getValidationMeta();

  @Nullable
  ForestGenerationMeta getForestGenerationMeta();
}
