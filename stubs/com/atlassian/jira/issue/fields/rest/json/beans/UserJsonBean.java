// Stand-in for the Jira host API: REST representation of a user.
package com.atlassian.jira.issue.fields.rest.json.beans;

public class UserJsonBean {
  private final String myKey;

  public UserJsonBean(String key) {
    myKey = key;
  }

  public String getKey() {
    return myKey;
  }
}
