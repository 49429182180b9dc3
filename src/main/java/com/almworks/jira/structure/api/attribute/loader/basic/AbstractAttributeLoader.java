/*
 * Stores the attribute spec given at construction and returns it from getAttributeSpec; subclasses
 * may also read the protected field directly.
 */
package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the loader classes: holds the spec.
 */
public abstract class AbstractAttributeLoader<T> implements AttributeLoader<T> {
  @NotNull
  protected final AttributeSpec<T> mySpec;

  protected AbstractAttributeLoader(@NotNull AttributeSpec<T> spec) {
    mySpec = spec;
  }

  @NotNull
  @Override
  public AttributeSpec<T> getAttributeSpec() {
    return mySpec;
  }

  @Override
  public String toString() {
    // An anonymous subclass has an empty simple name, so for such loaders the text is only the
    // parenthesised spec.
    return getClass().getSimpleName() + "(" + mySpec + ")";
  }
}
