// Stand-in for the Jira host API: common JQL parse error messages.
package com.atlassian.jira.jql.parser;

public final class JqlParseErrorMessages {
  private JqlParseErrorMessages() {
  }

  public static JqlParseErrorMessage genericParseError() {
    return new JqlParseErrorMessage("jql.parse.unknown.no.pos", -1, -1);
  }
}
