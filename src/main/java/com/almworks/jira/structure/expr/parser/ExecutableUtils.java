/*
 * Provides helpers for parser rules. One reads a parenthesised parameter list into a lambda on the
 * builder. The other runs a rule into a fresh builder and attaches it as nested only when the rule
 * succeeds.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;

public class ExecutableUtils {
  public static boolean matchParameters(ExprNodeBuilder acceptor, ExprLexer lexer) {
    PositionBackup positionBackup = lexer.rememberPosition();

    // Without "(" nothing has been changed yet, so only the lexer is rewound.
    if (!lexer.match(ExprFixedToken.LPAREN)) {
      positionBackup.restorePosition();
      return false;
    }

    acceptor.makeLambda();

    boolean isFirstParameter = true;
    while (!lexer.match(ExprFixedToken.RPAREN)) {
      // Parameters after the first need a comma or semicolon before them, so "(a, b; c)" and "()"
      // succeed. "(a b)" and "(a,)" rewind the lexer and reset the builder.
      if (!isFirstParameter &&
        !lexer.match(ExprFixedToken.COMMA) &&
        !lexer.match(ExprFixedToken.SEMICOLON))
      {
        positionBackup.restorePosition();
        acceptor.reset();
        return false;
      }

      String parameter = lexer.matchIdentifier();
      if (parameter == null) {
        positionBackup.restorePosition();
        acceptor.reset();
        return false;
      }

      //noinspection ConstantConditions
      acceptor.addParameter(parameter, lexer.getLastMatchRange());
      isFirstParameter = false;
    }

    return true;
  }

  public static boolean matchNestedExpression(ExprNodeBuilder acceptor, ExprLexer lexer, ExprParserRule rule) {
    ExprNodeBuilder nestedBuilder = new ExprNodeBuilder();
    if (rule.match(nestedBuilder, lexer)) {
      acceptor.setNested(nestedBuilder);
      return true;
    } else {
      return false;
    }
  }
}
