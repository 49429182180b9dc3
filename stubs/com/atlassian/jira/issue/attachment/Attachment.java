// Stand-in for the Jira host API: an issue attachment held in memory.
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;

import java.sql.Timestamp;

public class Attachment {
  private final Issue myIssue;
  private final String myFilename;
  private final Long myFilesize;
  private final String myAuthorKey;
  private final Timestamp myCreated;

  /**
   * Jira reads these values from the attachment's database row; this stub takes them directly.
   */
  public Attachment(Issue issue, String filename, Long filesize, String authorKey, Timestamp created) {
    myIssue = issue;
    myFilename = filename;
    myFilesize = filesize;
    myAuthorKey = authorKey;
    myCreated = created;
  }

  public Issue getIssue() {
    return myIssue;
  }

  public String getFilename() {
    return myFilename;
  }

  public Long getFilesize() {
    return myFilesize;
  }

  public String getAuthorKey() {
    return myAuthorKey;
  }

  public Timestamp getCreated() {
    return myCreated;
  }
}
