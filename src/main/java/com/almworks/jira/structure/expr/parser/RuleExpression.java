/*
 * A "with" declaration is tried first, and the rule falls back to a declaration body when no
 * declaration matches.
 */
package com.almworks.jira.structure.expr.parser;

class RuleExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "expression";
  }

  @Override
  boolean match(ExprNodeBuilder acceptor, ExprLexer lexer) {
    return ExprParser.DECLARATION.match(acceptor, lexer)
      || ExprParser.DECLARATION_BODY.match(acceptor, lexer);
  }
}
