// Stand-in for the Jira host API: base of events on a scheme entity (a grant to a user, group, role...) (declaration only).
package com.atlassian.jira.event.scheme;

public abstract class AbstractSchemeEntityEvent {
  private final String myType;
  private final String myParameter;

  protected AbstractSchemeEntityEvent(String type, String parameter) {
    myType = type;
    myParameter = parameter;
  }

  public String getType() {
    return myType;
  }

  public String getParameter() {
    return myParameter;
  }
}
