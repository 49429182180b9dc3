package com.almworks.jira.structure.optionsource;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * An option source too large to list, searched instead.
 */
public interface SearchableOptionSource<T> extends TypedOptionSource<T> {
  /**
   * @return at most about limit options that match the query
   */
  @NotNull
  Stream<T> search(@NotNull String query, long limit);
}
