/*
 * Callback that decides for each cached value whether it is kept or removed.
 */
package com.almworks.jira.structure.attribute;

import org.jetbrains.annotations.NotNull;

public interface CachedValueVisitor {
  enum Action {KEEP, REMOVE}

  @NotNull
  Action visit(@NotNull CachedValue<?> cachedValue);
}
