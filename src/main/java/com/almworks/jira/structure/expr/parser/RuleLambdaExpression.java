/*
 * Parses a lambda with either a parenthesised parameter list or a single bare identifier, then the
 * arrow token, then a nested expression body, all built directly into the acceptor. On success the
 * acceptor's range spans the whole lambda. On failure the acceptor is reset and the lexer rewound.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;

import org.jetbrains.annotations.NotNull;

/*
  Matches both '(a, b) -> ...' and the single-parameter form 'a -> ...'
 */
public class RuleLambdaExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "lambda";
  }

  @Override
  boolean match(@NotNull ExprNodeBuilder acceptor, ExprLexer lexer) {
    // trimLeft must succeed first, and the start index is read after it so the range begins where
    // the lambda starts.
    if (!lexer.trimLeft()) {
      return false;
    }
    PositionBackup backup = lexer.rememberPosition();
    int startIndex = lexer.getPosition().index();
    boolean ok = (ExecutableUtils.matchParameters(acceptor, lexer) || matchSingleParameter(acceptor, lexer))
      && lexer.match(ExprFixedToken.TO)
      && ExecutableUtils.matchNestedExpression(acceptor, lexer, ExprParser.EXPRESSION);
    if (ok) {
      // The end is one past the current index; a start of 3 with the lexer at 12 gives 3..13.
      int finishIndex = lexer.getPosition().index() + 1;
      acceptor.setRange(new IntRange(startIndex, finishIndex));
      return true;
    }
    acceptor.reset();
    backup.restorePosition();
    return false;
  }

  private boolean matchSingleParameter(ExprNodeBuilder acceptor, ExprLexer lexer) {
    // makeLambda is called only after an identifier is found, so a miss leaves the acceptor
    // unchanged and rewinds the lexer.
    PositionBackup backup = lexer.rememberPosition();
    String singleParameter = lexer.matchIdentifier();
    if (singleParameter == null) {
      backup.restorePosition();
      return false;
    }
    IntRange range = lexer.getLastMatchRange();
    acceptor.makeLambda();
    acceptor.addParameter(singleParameter, range);
    return true;
  }
}
