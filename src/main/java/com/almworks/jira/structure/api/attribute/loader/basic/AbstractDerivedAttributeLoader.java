/*
 * Base class for derived loaders that keeps their spec; SimpleDerivedAttributeLoader and the
 * loader built by DerivedAttributeLoaderBuilder extend it.
 */
package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDerivedAttributeLoader<T> extends AbstractAttributeLoader<T> implements DerivedAttributeLoader<T> {
  /**
   * The spec is only passed up; all loading behaviour is left to subclasses.
   */
  protected AbstractDerivedAttributeLoader(@NotNull AttributeSpec<T> spec) {
    super(spec);
  }
}
