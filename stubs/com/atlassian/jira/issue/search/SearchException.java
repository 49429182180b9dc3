// Stand-in for the Jira host API: failure of an issue search.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {
  public SearchException(String message) {
    super(message);
  }

  public SearchException(String message, Throwable cause) {
    super(message, cause);
  }
}
