// Stand-in for the Jira host API: service result that carries a value (declaration only).
package com.atlassian.jira.bc;

public interface ServiceOutcome<T> extends ServiceResult {
  T get();
}
