/*
 * Parses "name(arg, arg, ...)" into a function node with one argument for each expression. The
 * separator can be a comma or a semicolon, but the first one seen is fixed for the whole call, so
 * "f(a, b; c)" fails. Any failure inside the parentheses clears the acceptor and rewinds the lexer
 * to before the name.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;
import com.google.common.collect.ImmutableSet;

import org.jetbrains.annotations.NotNull;

class RuleFunctionCall extends ExprParserRule {
  private static final ImmutableSet<ExprFixedToken> SEPARATORS = ImmutableSet.of(ExprFixedToken.COMMA, ExprFixedToken.SEMICOLON);

  @Override
  public String toString() {
    return "function";
  }

  @Override
  boolean match(@NotNull ExprNodeBuilder acceptor, ExprLexer lexer) {
    PositionBackup backup = lexer.rememberPosition();
    String functionName = lexer.matchIdentifier();
    // The range is read before the null check, but it is only used once the name and the opening
    // parenthesis have both matched.
    IntRange functionNameRange = lexer.getLastMatchRange();
    if (functionName == null || !lexer.match(ExprFixedToken.LPAREN)) {
      backup.restorePosition();
      return false;
    }
    acceptor.makeFunction(functionName, functionNameRange);
    boolean problemFound = false;
    boolean firstArgument = true;
    ExprFixedToken separator = null;
    // The loop ends at the closing parenthesis, so "f()" gives a function with no arguments.
    while (!lexer.match(ExprFixedToken.RPAREN)) {
      if (firstArgument) {
        firstArgument = false;
      } else {
        // The first separator found locks the style: "f(a; b; c)" parses with semicolons, and a
        // later comma then stops the loop as a failure.
        if (separator == null) {
          separator = lexer.match(SEPARATORS);
          if (separator == null) {
            problemFound = true;
            break;
          }
        } else {
          if (!lexer.match(separator)) {
            problemFound = true;
            break;
          }
        }
      }
      ExprNodeBuilder arg = new ExprNodeBuilder();
      if (!ExprParser.EXPRESSION.match(arg, lexer)) {
        problemFound = true;
        break;
      }
      acceptor.addArgument(arg);
    }
    if (problemFound) {
      acceptor.reset();
      backup.restorePosition();
      return false;
    }
    return true;
  }
}
