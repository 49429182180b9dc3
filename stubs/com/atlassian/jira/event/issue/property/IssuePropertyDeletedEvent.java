// Stand-in for the Jira host API: issue property event (declaration only).
package com.atlassian.jira.event.issue.property;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.event.entity.AbstractPropertyEvent;

public class IssuePropertyDeletedEvent extends AbstractPropertyEvent {
  public IssuePropertyDeletedEvent(EntityProperty entityProperty) {
    super(entityProperty);
  }
}
