/*
 * Reports a problem in an inner JQL fragment opened by a bracket in an SJQL query. It carries the
 * error position in the outer source, the bracket's position and, when the JQL parser failed, that
 * parser's error. Instances come from the two static factories.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.util.lang.PositionAwareCharSource;
import com.almworks.jira.structure.util.lang.SourcePosition;
import com.atlassian.jira.jql.parser.JqlParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SjqlInnerJqlException extends Exception {
  private final SourcePosition myPosition;
  private final SourcePosition myLBracket;
  private final JqlParseException myJqlParseError;

  protected SjqlInnerJqlException(@NotNull SourcePosition position, @NotNull SourcePosition lbracket, @Nullable JqlParseException jqlParseError) {
    myPosition = position;
    myLBracket = lbracket;
    myJqlParseError = jqlParseError;
  }

  @NotNull
  public SourcePosition getPosition() {
    return myPosition;
  }

  @NotNull
  public SourcePosition getLBracket() {
    return myLBracket;
  }

  @Nullable
  public JqlParseException getJqlParseError() {
    return myJqlParseError;
  }

  public static SjqlInnerJqlException parseException(PositionAwareCharSource source, SourcePosition lbracket, JqlParseException parseError) {
    int jqlLn = parseError.getLineNumber();
    int jqlCol = parseError.getColumnNumber();
    SourcePosition position;
    if (jqlLn >= 0 && jqlCol >= 0) {
      int idx = source.offsetToIdx(lbracket.index() + 1, jqlLn, jqlCol);
      int ln = lbracket.getLine() + jqlLn - 1;
      int col = (jqlLn == 1 ? lbracket.getCol() : 0) + jqlCol;
      position = new SourcePosition(idx, ln, col);
    } else {
      position = source.getUserFriendlyPosition();
    }
    return new SjqlInnerJqlException(position, lbracket, parseError);
  }

  /**
   * Used when the inner JQL is never closed, so there is no parse error to attach.
   */
  public static SjqlInnerJqlException noMatchingRBracket(PositionAwareCharSource source, SourcePosition lbracket) {
    return new SjqlInnerJqlException(source.getUserFriendlyPosition(), lbracket, null);
  }
}
