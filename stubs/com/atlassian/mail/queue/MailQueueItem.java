// Stand-in for the host's mail API: an entry of the outgoing mail queue (declaration only).
package com.atlassian.mail.queue;

import com.atlassian.mail.MailException;

public interface MailQueueItem {
  void send() throws MailException;
}
