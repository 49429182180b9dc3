package com.almworks.jira.structure.api.query;

import com.almworks.integers.IntIterator;
import com.atlassian.jira.util.MessageSet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An extension that adds a named constraint to S-JQL, written as {@code name(arguments)}.
 */
public interface StructureQueryConstraint {
  /**
   * @return the errors and warnings about the arguments
   */
  @NotNull
  MessageSet validate(@NotNull List<String> arguments);

  /**
   * @param indices forest indices of the rows to check, in increasing order
   * @return those of them that match, in the same order
   */
  @NotNull
  IntIterator filter(@NotNull IntIterator indices, @NotNull List<String> arguments, @NotNull QueryContext context);
}
