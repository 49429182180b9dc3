// Stand-in for the Jira host API: REST representation of a project version.
package com.atlassian.jira.issue.fields.rest.json.beans;

public class VersionJsonBean {
  private final String myId;
  private final String myName;

  public VersionJsonBean(String id, String name) {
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
