// Stand-in for the host's mail API: one e-mail message.
package com.atlassian.mail;

/**
 * Mutable message whose MIME type starts as text/plain; setters chain.
 */
public class Email {
  private final String myTo;
  private String mySubject;
  private String myBody;
  private String myMimeType = "text/plain";

  public Email(String to) {
    myTo = to;
  }

  public String getTo() {
    return myTo;
  }

  public Email setSubject(String subject) {
    mySubject = subject;
    return this;
  }

  public String getSubject() {
    return mySubject;
  }

  public Email setBody(String body) {
    myBody = body;
    return this;
  }

  public String getBody() {
    return myBody;
  }

  public Email setMimeType(String mimeType) {
    myMimeType = mimeType;
    return this;
  }

  public String getMimeType() {
    return myMimeType;
  }
}
