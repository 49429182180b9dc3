// Stand-in for the Jira host API: JQL text that cannot be parsed.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {
  private final JqlParseErrorMessage myParseErrorMessage;

  public JqlParseException(JqlParseErrorMessage parseErrorMessage) {
    super(String.valueOf(parseErrorMessage));
    myParseErrorMessage = parseErrorMessage;
  }

  public JqlParseErrorMessage getParseErrorMessage() {
    return myParseErrorMessage;
  }

  public int getLineNumber() {
    return myParseErrorMessage == null ? -1 : myParseErrorMessage.getLineNumber();
  }

  public int getColumnNumber() {
    return myParseErrorMessage == null ? -1 : myParseErrorMessage.getColumnNumber();
  }
}
