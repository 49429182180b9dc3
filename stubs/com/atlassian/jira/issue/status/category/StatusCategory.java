// Stand-in for the Jira host API: status category (declaration only).
package com.atlassian.jira.issue.status.category;

// Categories sort in their workflow order (to do, in progress, done).
public interface StatusCategory extends Comparable<StatusCategory> {
  // The key of the "Done" category.
  String COMPLETE = "done";

  Long getId();

  String getKey();

  String getPrimaryAlias();

  String getColorName();
}
