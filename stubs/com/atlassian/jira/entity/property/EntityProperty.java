// Stand-in for the Jira host API: entity property (declaration only).
package com.atlassian.jira.entity.property;

public interface EntityProperty {
  Long getEntityId();
}
