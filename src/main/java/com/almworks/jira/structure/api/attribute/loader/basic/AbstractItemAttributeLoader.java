/*
 * Base class for item loaders that keeps their spec; ItemTypeAttributeLoader and the loader built
 * by ItemAttributeLoaderBuilder extend it.
 */
package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractItemAttributeLoader<T> extends AbstractAttributeLoader<T> implements ItemAttributeLoader<T> {
  /**
   * Subclasses still have to decide which item types are supported and how values load.
   */
  protected AbstractItemAttributeLoader(@NotNull AttributeSpec<T> spec) {
    super(spec);
  }
}
