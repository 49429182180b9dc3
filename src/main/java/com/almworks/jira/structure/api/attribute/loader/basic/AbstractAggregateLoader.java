/*
 * Base class for aggregate loaders whose constructor passes the spec up to
 * AbstractAttributeLoader.
 */
package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeLoader;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractAggregateLoader<T> extends AbstractAttributeLoader<T> implements AggregateAttributeLoader<T> {
  /**
   * The spec ends up in the inherited mySpec field and is returned by getAttributeSpec.
   */
  protected AbstractAggregateLoader(@NotNull AttributeSpec<T> spec) {
    super(spec);
  }
}
