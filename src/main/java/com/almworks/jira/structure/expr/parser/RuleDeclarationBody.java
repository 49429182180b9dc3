/*
 * Tries an if-expression, then a lambda, then an additive-logical expression, and takes the first
 * one that matches, so the earlier alternatives have priority.
 */
package com.almworks.jira.structure.expr.parser;

class RuleDeclarationBody extends ExprParserRule {
  @Override
  public String toString() {
    return "declaration body";
  }

  @Override
  boolean match(ExprNodeBuilder acceptor, ExprLexer lexer) {
    return ExprParser.IF_EXPRESSION.match(acceptor, lexer)
      || ExprParser.LAMBDA.match(acceptor, lexer)
      || ExprParser.ADDITIVE_LOGICAL_EXPRESSION.match(acceptor, lexer);
  }
}
