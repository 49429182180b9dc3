/*
 * Storage operations for perspectives, each keyed by id and carrying a last-used timestamp.
 */
package com.almworks.jira.structure.perspective;

import com.atlassian.fugue.Option;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public interface PerspectiveIO {
  @NotNull
  PerspectiveBean create(@NotNull String spec, long now);

  @NotNull
  Option<PerspectiveBean> get(long perspectiveId, long lastUsed);

  /**
   * Removes perspectives last used strictly before the given time.
   */
  void deleteBefore(long deleteBefore);

  int count();

  /**
   * Returns false as soon as the predicate rejects a perspective.
   */
  boolean forAll(@NotNull Predicate<PerspectiveBean> predicate);

  /**
   * Replaces all stored perspectives, giving each the same lastUsed.
   */
  void restore(@NotNull Iterable<PerspectiveBean> perspectives, long lastUsed);
}
