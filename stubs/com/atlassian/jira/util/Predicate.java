// Stand-in for the Jira host API: condition on a value (declaration only).
package com.atlassian.jira.util;

public interface Predicate<T> {
  boolean evaluate(T input);
}
