// Stand-in for the host's mail API: the queue the host sends mail from in the background (declaration only).
package com.atlassian.mail.queue;

public interface MailQueue {
  void addItem(MailQueueItem item);
}
