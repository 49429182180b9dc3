// Stand-in for the host's mail API: a queue entry of one message, sent through the given server.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.SMTPMailServer;

public class SingleMailQueueItem implements MailQueueItem {
  private final Email myEmail;
  private final SMTPMailServer myServer;

  public SingleMailQueueItem(Email email, SMTPMailServer server) {
    myEmail = email;
    myServer = server;
  }

  public void send() throws MailException {
    myServer.send(myEmail);
  }
}
