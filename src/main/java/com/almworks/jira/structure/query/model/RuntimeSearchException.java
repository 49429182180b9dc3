package com.almworks.jira.structure.query.model;

import com.atlassian.jira.issue.search.SearchException;

import org.jetbrains.annotations.NotNull;

/**
 * Carries a JQL search failure out of the evaluation of a query.
 */
public class RuntimeSearchException extends RuntimeException {
  public RuntimeSearchException(@NotNull SearchException cause) {
    super(cause);
  }

  @NotNull
  public SearchException getSearchException() {
    return (SearchException) getCause();
  }
}
