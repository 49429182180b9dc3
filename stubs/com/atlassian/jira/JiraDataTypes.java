// Stand-in for the Jira host API: the JQL value data types used here.
package com.atlassian.jira;

public final class JiraDataTypes {
  public static final JiraDataType TEXT = new Impl("text");
  public static final JiraDataType ISSUE = new Impl("issue");

  private JiraDataTypes() {
  }

  private static final class Impl implements JiraDataType {
    private final String myName;

    Impl(String name) {
      myName = name;
    }

    @Override
    public String toString() {
      return myName;
    }
  }
}
