// Stand-in for the Jira host API: REST representation of a project component.
package com.atlassian.jira.issue.fields.rest.json.beans;

public class ComponentJsonBean {
  private final String myId;
  private final String myName;

  public ComponentJsonBean(String id, String name) {
    myId = id;
    myName = name;
  }

  public String getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }
}
