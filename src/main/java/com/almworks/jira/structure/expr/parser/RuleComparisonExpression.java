/*
 * Parses one infix-call operand, optionally followed by a single comparison operator and a second
 * operand, and turns the acceptor into a two-argument comparison call. Only one operator is
 * consumed, so in "a < b < c" the second "<" is left for the caller.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Comparison of two {@link ExprParser#INFIX_CALL_EXPRESSION}.
 * The subtle feature is that this parser will backtrack and not use
 * comparison operators in case if second operand fails to parse
 */
class RuleComparisonExpression extends ExprParserRule {
  private static final Set<ExprFixedToken> OPERATORS = ImmutableSet.of(
    ExprFixedToken.EQ, ExprFixedToken.EQEQ, ExprFixedToken.NE, ExprFixedToken.LT,
    ExprFixedToken.LE, ExprFixedToken.GT, ExprFixedToken.GE
  );

  @Override
  public String toString() {
    return "comparison" + OPERATORS;
  }

  @Override
  boolean match(@NotNull ExprNodeBuilder acceptor, ExprLexer lexer) {
    if (!ExprParser.INFIX_CALL_EXPRESSION.match(acceptor, lexer)) {
      return false;
    }
    // The backup is taken after the left operand, so a failed right side rewinds only the operator
    // and the left operand alone is still returned as a success.
    PositionBackup backup = lexer.rememberPosition();
    ExprFixedToken token = lexer.match(OPERATORS);
    if (token == null) {
      return true;
    }
    IntRange tokenRange = lexer.getLastMatchRange();
    ExprNodeBuilder rightNode = new ExprNodeBuilder();
    if (!ExprParser.INFIX_CALL_EXPRESSION.match(rightNode, lexer)) {
      backup.restorePosition();
      return true;
    }
    // The left operand already in the acceptor is lifted under the function mapped from the
    // operator, and the right operand is added after it.
    acceptor.lift(ExprFixedToken.FUNCTIONS.get(token), tokenRange);
    acceptor.addArgument(rightNode);
    return true;
  }
}
