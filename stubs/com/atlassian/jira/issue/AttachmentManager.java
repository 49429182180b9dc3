// Stand-in for the Jira host API: attachment manager (declaration only).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;

public interface AttachmentManager {
  boolean attachmentsEnabled();

  Attachment getAttachment(Long id);

  /** Copies the attachments of the issue to the issue with the key. */
  void copyAttachments(Issue issue, com.atlassian.jira.user.ApplicationUser author, String newIssueKey);
}
