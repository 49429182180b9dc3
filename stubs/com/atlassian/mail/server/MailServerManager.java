// Stand-in for the host's mail API: the configured mail servers (declaration only).
package com.atlassian.mail.server;

public interface MailServerManager {
  /** Null if no outgoing mail server is configured. */
  SMTPMailServer getDefaultSMTPMailServer();
}
