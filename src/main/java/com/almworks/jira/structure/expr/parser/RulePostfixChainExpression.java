/*
 * Parses a primary followed by any number of ".call(...)" or ".name" suffixes, each one wrapping
 * the chain built so far. ".f(x)" becomes f(prev, x) by inserting the previous node as the first
 * argument, and ".name" becomes access(prev, "name"). The result is copied into the acceptor only
 * on success, so a failed chain leaves the acceptor untouched.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;

import org.jetbrains.annotations.NotNull;

/**
 *     chain_expr  = (variable | parens_expr) ("." function_call | "." identifier)*
 */
public class RulePostfixChainExpression extends ExprParserRule {

  @Override
  public String toString() {
    return "postfix-chain";
  }

  @Override
  boolean match(@NotNull ExprNodeBuilder acceptor, ExprLexer lexer) {
    ExprNodeBuilder firstAcceptor = new ExprNodeBuilder();

    // The backup is taken before the primary, so a dot with no call or identifier after it rewinds
    // the whole chain, primary included.
    PositionBackup positionBackup = lexer.rememberPosition();
    if (!ExprParser.PARENTHESIS_EXPRESSION.match(firstAcceptor, lexer)) {
      return false;
    }

    ExprNodeBuilder lastAcceptor = firstAcceptor;
    boolean match;
    do {
      if (lexer.match(ExprFixedToken.DOT)) {
        match = true;
        ExprNodeBuilder currentAcceptor = new ExprNodeBuilder();
        if (ExprParser.FUNCTION_CALL.match(currentAcceptor, lexer)) {
          // For example, "a.f(b).g" becomes access(f(a, b), "g").
          currentAcceptor.addArgument(0, lastAcceptor);
        } else {
          String identifier = lexer.matchIdentifier();
          if (identifier == null) {
            positionBackup.restorePosition();
            return false;
          }
          IntRange identifierRange = lexer.getLastMatchRange();

          currentAcceptor.makeFunction("access", identifierRange);
          currentAcceptor.addArgument(lastAcceptor);

          ExprNodeBuilder arg = new ExprNodeBuilder();
          // The member name is passed to access as a string literal.
          arg.makeLiteral(ExprValue.of(identifier), identifierRange);
          currentAcceptor.addArgument(arg);
        }
        lastAcceptor = currentAcceptor;
      } else {
        match = false;
      }
    } while (match);

    acceptor.set(lastAcceptor);
    return true;
  }
}
