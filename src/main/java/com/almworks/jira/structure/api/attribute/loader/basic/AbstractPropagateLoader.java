/*
 * Base class for propagate loaders that keeps their spec; InheritedValueLoader extends it.
 */
package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPropagateLoader<T> extends AbstractAttributeLoader<T> implements PropagateAttributeLoader<T> {
  /**
   * Subclasses still supply loadChildren, which returns the function that gives each child its
   * value.
   */
  protected AbstractPropagateLoader(@NotNull AttributeSpec<T> spec) {
    super(spec);
  }
}
