package com.almworks.jira.structure.expr.executor;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * A cache that lives as long as the caller decides, for values that are costly to compute again.
 */
public interface ExprCacheAccessor {
  /**
   * @return the value cached under key; if there is none, the loader computes it and it is cached
   */
  <K, V> V getCached(@NotNull K key, @NotNull Function<? super K, ? extends V> loader);
}
