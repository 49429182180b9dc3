package com.almworks.jira.structure.expr.parser;

/**
 * A grammar rule. On success it consumes its text and fills the acceptor; on failure it consumes
 * nothing and leaves the acceptor unchanged. toString names the rule for debugging.
 */
public abstract class ExprParserRule {
  abstract boolean match(ExprNodeBuilder acceptor, ExprLexer lexer);
}
