// Stand-in for the Jira host API: i18n message of a JQL parse error and where it occurred.
package com.atlassian.jira.jql.parser;

import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JqlParseErrorMessage {
  private final String myKey;
  private final int myLineNumber;
  private final int myColumnNumber;
  private final List<?> myArguments;

  public JqlParseErrorMessage(String key, int lineNumber, int columnNumber, Object... arguments) {
    myKey = key;
    myLineNumber = lineNumber;
    myColumnNumber = columnNumber;
    myArguments = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(arguments)));
  }

  public String getKey() {
    return myKey;
  }

  public List<?> getArguments() {
    return myArguments;
  }

  /** 1-based; -1 when unknown. */
  public int getLineNumber() {
    return myLineNumber;
  }

  /** 1-based; -1 when unknown. */
  public int getColumnNumber() {
    return myColumnNumber;
  }

  public String getLocalizedErrorMessage(I18nHelper i18n) {
    return i18n.getText(myKey, myArguments.toArray());
  }

  @Override
  public String toString() {
    return myKey + myArguments + " at " + myLineNumber + ":" + myColumnNumber;
  }
}
