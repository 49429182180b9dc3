/*
 * Base class for single-row loaders that keeps their spec; the preload hook keeps its empty
 * default.
 */
package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSingleRowAttributeLoader<T> extends AbstractAttributeLoader<T> implements SingleRowAttributeLoader<T> {
  /**
   * Subclasses must still implement loadValue(row, context) to calculate each row's value.
   */
  protected AbstractSingleRowAttributeLoader(@NotNull AttributeSpec<T> spec) {
    super(spec);
  }
}
