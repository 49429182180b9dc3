// Stand-in for the Jira host API: REST reference to an issue.
package com.atlassian.jira.issue.fields.rest.json.beans;

public class IssueRefJsonBean {
  private final String myId;
  private final String myKey;

  public IssueRefJsonBean(String id, String key) {
    myId = id;
    myKey = key;
  }

  public String id() {
    return myId;
  }

  public String key() {
    return myKey;
  }
}
