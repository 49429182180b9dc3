// Stand-in for the Jira host API: REST representation of a group.
package com.atlassian.jira.issue.fields.rest.json.beans;

public class GroupJsonBean {
  private final String myName;

  public GroupJsonBean(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }
}
