// Stand-in for the Jira host API: base of entity property events (declaration only).
package com.atlassian.jira.event.entity;

import com.atlassian.jira.entity.property.EntityProperty;

public abstract class AbstractPropertyEvent {
  private final EntityProperty myEntityProperty;

  protected AbstractPropertyEvent(EntityProperty entityProperty) {
    myEntityProperty = entityProperty;
  }

  public EntityProperty getEntityProperty() {
    return myEntityProperty;
  }
}
