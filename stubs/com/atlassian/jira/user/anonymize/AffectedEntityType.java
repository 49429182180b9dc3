// Stand-in for the Jira host API: what anonymization does to an affected entity.
package com.atlassian.jira.user.anonymize;

public enum AffectedEntityType {
  REMOVE,
  TRANSFER
}
