/*
 * Parses "jql { ... }" or "sjql { ... }" and keeps the text between the braces verbatim as an
 * external expression, nested under an aggregation node. The text is read in chunks that stop at a
 * closing brace, a quote or a backslash escape. Quotes are tracked so that a brace inside a quoted
 * string does not end the block. On any failure match resets the acceptor and rewinds the lexer.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.jira.structure.util.lang.SourcePosition;
import com.almworks.structure.commons.util.IntRange;

import org.jetbrains.annotations.NotNull;

class RuleExternalLanguageExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "external language";
  }

  @Override
  boolean match(@NotNull ExprNodeBuilder acceptor, ExprLexer lexer) {
    PositionBackup backup = lexer.rememberPosition();
    boolean success = match0(acceptor, lexer);
    if (!success) {
      acceptor.reset();
      backup.restorePosition();
    }
    return success;
  }

  private boolean match0(ExprNodeBuilder acceptor, ExprLexer lexer) {
    String aggregationName = lexer.matchIdentifier();
    if (aggregationName == null) {
      return false;
    }
    aggregationName = ExprExecutorUtil.canonicalName(aggregationName);
    // Only the canonical names jql and sjql qualify, and any other identifier fails this rule.
    if (!"jql".matches(aggregationName) && !"sjql".matches(aggregationName)) {
      return false;
    }
    acceptor.makeAggregation(aggregationName, lexer.getLastMatchRange());
    if (!lexer.match(ExprFixedToken.LCURLY)) {
      return false;
    }
    ExprNodeBuilder expr = new ExprNodeBuilder();
    SourcePosition startPosition = lexer.getPosition();
    StringBuilder builder = new StringBuilder();
    String openQuote = null;
    while (true) {
      // The pattern stops at a closing brace, a single or double quote, or a backslash with the
      // character after it. A null result fails the rule.
      String text = lexer.matchUntilFound("(\\})|(')|(\")|(\\\\.)");
      if (text == null) {
        return false;
      }
      builder.append(text);
      // A brace ends the block only outside quotes, so in jql { summary ~ "a}b" } the quoted "a}b"
      // is kept as text.
      if (openQuote == null && lexer.match(ExprFixedToken.RCURLY)) {
        SourcePosition finishPosition = lexer.getPosition();
        // The range is taken from the position recorded just after the opening brace and the
        // position just after the closing brace.
        IntRange range = new IntRange(startPosition.index() + 1, finishPosition.index());
        expr.makeExternalExpression(builder.toString(), range);
        acceptor.setNested(expr);
        return true;
      }
      String symbol = lexer.matchAny(1);
      builder.append(symbol);
      // After a backslash the escaped character is copied too, so an escaped quote does not change
      // the quote state. A different quote character inside an open quote is kept as plain text.
      if ("\\".equals(symbol)) {
        builder.append(lexer.matchAny(1));
      } else if (openQuote == null) {
        openQuote = symbol;
      } else if (openQuote.equals(symbol)) {
        openQuote = null;
      }
    }
  }
}
