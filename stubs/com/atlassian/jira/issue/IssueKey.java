// Stand-in for the Jira host API: an issue key split into project key and number.
package com.atlassian.jira.issue;

public class IssueKey {
  private final String myProjectKey;
  private final long myIssueNumber;

  public IssueKey(String projectKey, long issueNumber) {
    myProjectKey = projectKey;
    myIssueNumber = issueNumber;
  }

  /**
   * @throws IllegalArgumentException if the key is not of the form PROJECT-123
   */
  public static IssueKey from(String key) {
    int dash = key == null ? -1 : key.lastIndexOf('-');
    if (dash <= 0) throw new IllegalArgumentException("invalid issue key: " + key);
    try {
      return new IssueKey(key.substring(0, dash), Long.parseLong(key.substring(dash + 1)));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("invalid issue key: " + key, e);
    }
  }

  public String getProjectKey() {
    return myProjectKey;
  }

  public long getIssueNumber() {
    return myIssueNumber;
  }
}
