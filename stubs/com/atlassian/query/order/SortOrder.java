// Stand-in for the Jira host API: sort direction.
package com.atlassian.query.order;

public enum SortOrder {
  ASC,
  DESC
}
