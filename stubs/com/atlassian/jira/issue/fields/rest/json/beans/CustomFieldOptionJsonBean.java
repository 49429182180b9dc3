// Stand-in for the Jira host API: REST representation of a custom field option, with the selected child of a cascade.
package com.atlassian.jira.issue.fields.rest.json.beans;

public class CustomFieldOptionJsonBean {
  private final String myId;
  private final String myValue;
  private final CustomFieldOptionJsonBean myChild;

  public CustomFieldOptionJsonBean(String id, String value, CustomFieldOptionJsonBean child) {
    myId = id;
    myValue = value;
    myChild = child;
  }

  public String getId() {
    return myId;
  }

  public String getValue() {
    return myValue;
  }

  public CustomFieldOptionJsonBean getChild() {
    return myChild;
  }
}
