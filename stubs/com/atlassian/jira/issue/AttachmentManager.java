// Stand-in for the Jira host API: attachment manager (declaration only).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;

public interface AttachmentManager {
  boolean attachmentsEnabled();

  Attachment getAttachment(Long id);
}
