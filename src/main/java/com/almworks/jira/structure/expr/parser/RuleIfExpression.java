/*
 * Parses "if cond : result" with an optional "else" branch into an "if" function. Its arguments
 * are the condition, the result and, when present, the else expression. A failure at any point
 * resets the acceptor and rewinds the lexer to before "if".
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;

import org.jetbrains.annotations.NotNull;

/**
 * <pre>{@code
 * if a : b else c
 * }</pre>
 */
class RuleIfExpression extends ExprParserRule {

  @Override
  public String toString() {
    return "if";
  }

  @Override
  boolean match(@NotNull ExprNodeBuilder acceptor, ExprLexer lexer) {
    PositionBackup backup = lexer.rememberPosition();
    if (match0(acceptor, lexer)) {
      return true;
    }
    acceptor.reset();
    backup.restorePosition();
    return false;
  }

  private boolean match0(@NotNull ExprNodeBuilder acceptor, ExprLexer lexer) {
    if (!lexer.match(ExprFixedToken.IF)) {
      return false;
    }
    acceptor.makeFunction("if", lexer.getLastMatchRange());
    ExprNodeBuilder condition = new ExprNodeBuilder();
    // The condition uses the narrower additive-logical rule, and the colon after it is required.
    if (!ExprParser.ADDITIVE_LOGICAL_EXPRESSION.match(condition, lexer)) {
      return false;
    }
    if (!lexer.match(ExprFixedToken.COLON)) {
      return false;
    }
    acceptor.addArgument(condition);
    ExprNodeBuilder result = new ExprNodeBuilder();
    if (!ExprParser.EXPRESSION.match(result, lexer)) {
      return false;
    }
    acceptor.addArgument(result);
    // Without "else" the node keeps just two arguments.
    if (!lexer.match(ExprFixedToken.ELSE)) {
      return true;
    }
    ExprNodeBuilder elseExpr = new ExprNodeBuilder();
    // The colon after "else" is optional, so both "else : c" and "else c" are accepted.
    lexer.match(ExprFixedToken.COLON);
    if (!ExprParser.EXPRESSION.match(elseExpr, lexer)) {
      return false;
    }
    acceptor.addArgument(elseExpr);
    return true;
  }
}
