// Stand-in for the host's mail API: the outgoing mail server (declaration only).
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

public interface SMTPMailServer {
  void send(Email email) throws MailException;
}
