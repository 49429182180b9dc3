/*
 * Parses an aggregation: an identifier, then zero or more "#name" or "#name = literal" modifiers,
 * then a nested expression in curly braces. match wraps match0, so on any failure the acceptor is
 * reset and the lexer rewound, and no partial node or consumed input is left behind. Modifiers are
 * added in source order before the nested expression is attached.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;
import com.google.common.collect.ImmutableSet;

import org.jetbrains.annotations.NotNull;

class RuleAggregation extends ExprParserRule {
  @Override
  public String toString() {
    return "aggregation";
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
    acceptor.makeAggregation(aggregationName, lexer.getLastMatchRange());
    // The loop ends only at the opening brace, and any token other than a hashtag before it fails
    // the whole rule.
    while (!lexer.match(ExprFixedToken.LCURLY)) {
      if (!lexer.match(ExprFixedToken.HASHTAG)) {
        return false;
      }
      String paramName = lexer.matchIdentifier();
      if (paramName == null) {
        return false;
      }
      IntRange paramRange = lexer.getLastMatchRange();
      ExprValue value = null;
      if (lexer.match(ExprFixedToken.EQ)) {
        // A sign is accepted only before a numeric literal: "#x = -5" stores the negated number,
        // while a signed string literal fails.
        ExprFixedToken sign = lexer.match(ImmutableSet.of(ExprFixedToken.PLUS, ExprFixedToken.MINUS));
        value = lexer.matchLiteral();
        if (value == null) {
          return false;
        }
        if (sign != null) {
          if (!(value instanceof NumberExprValue)) {
            return false;
          }
          if (sign == ExprFixedToken.MINUS) {
            value = ExprValue.of(((NumberExprValue) value).getNumber().negate());
          }
        }
      }
      // value stays null for a bare modifier written without "=".
      acceptor.addModifier(paramName, paramRange, value);
    }
    ExprNodeBuilder expr = new ExprNodeBuilder();
    if (!ExprParser.EXPRESSION.match(expr, lexer)) {
      return false;
    }
    acceptor.setNested(expr);
    if (!lexer.match(ExprFixedToken.RCURLY)) {
      return false;
    }
    return true;
  }
}
