package com.almworks.jira.structure.attribute;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the key of the cached state that an attribute's values go to in the current context.
 */
public interface AttributeKeyProvider {
  @NotNull
  <T> AttributeKey<T> getAttributeKey(@NotNull AttributeLoaderInfo<T> info);
}
