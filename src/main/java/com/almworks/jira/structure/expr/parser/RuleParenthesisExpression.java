/*
 * Parses "( expression )", or hands off to the value-expression rule when there is no opening
 * parenthesis. A missing inner expression or closing parenthesis rewinds the lexer to before "(".
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;

import org.jetbrains.annotations.NotNull;

class RuleParenthesisExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "parentheses";
  }

  @Override
  boolean match(@NotNull ExprNodeBuilder acceptor, ExprLexer lexer) {
    PositionBackup backup = lexer.rememberPosition();
    if (!lexer.match(ExprFixedToken.LPAREN)) {
      return ExprParser.VALUE_EXPRESSION.match(acceptor, lexer);
    }

    // The inner expression is built straight into the acceptor, so the parentheses only group and
    // add no node of their own.
    if (!ExprParser.EXPRESSION.match(acceptor, lexer)) {
      backup.restorePosition();
      return false;
    }
    if (!lexer.match(ExprFixedToken.RPAREN)) {
      backup.restorePosition();
      return false;
    }
    return true;
  }
}
