// Stand-in for the host's mail API: a failure to send mail.
package com.atlassian.mail;

public class MailException extends Exception {
  public MailException(String message, Throwable cause) {
    super(message, cause);
  }
}
