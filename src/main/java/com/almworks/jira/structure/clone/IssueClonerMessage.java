/*
 * Immutable record of one warning or error from a clone run, optionally naming the issue and the
 * field involved and carrying the exception that caused it.
 */
package com.almworks.jira.structure.clone;

import java.io.PrintWriter;
import java.io.StringWriter;

public class IssueClonerMessage {
  public enum Severity {
    WARNING,
    ERROR
  }

  private final Severity mySeverity;
  private final String myIssue;
  private final String myField;
  private final String myText;
  private final Throwable myException;


  /**
   * Leaves the issue, field and exception all null.
   */
  public IssueClonerMessage(Severity severity, String text) {
    this(severity, null, null, text, null);
  }

  public IssueClonerMessage(Severity severity, String issue, String field, String text, Throwable exception) {
    mySeverity = severity;
    myIssue = issue;
    myField = field;
    myText = text;
    myException = exception;
  }

  public boolean hasException() {
    return myException != null;
  }

  /**
   * Returns an empty string when there is no exception. Otherwise it returns the class name and
   * message on one line, where a null message prints as "null", followed by the full stack trace.
   */
  public String getException() {
    Throwable e = myException;
    if (e == null)
      return "";
    StringWriter r = new StringWriter();
    PrintWriter pw = new PrintWriter(r);
    pw.append(e.getClass().getName()).append(": ").append(e.getMessage()).append("\n");
    e.printStackTrace(pw);
    pw.close();
    return r.toString();
  }

  public Severity getSeverity() {
    return mySeverity;
  }

  public String getIssue() {
    return myIssue;
  }

  public String getField() {
    return myField;
  }

  public String getText() {
    return myText;
  }
}
