// Stand-in for the Jira host API: field manager (declaration only).
package com.atlassian.jira.issue.fields;

import java.util.Set;

public interface FieldManager {
  Field getField(String id);

  boolean isCustomFieldId(String id);

  /** The fields that can be columns of issue lists. */
  Set<NavigableField> getAllAvailableNavigableFields();
}
