/*
 * Parses "with name = value : body", where the value may also take a function form such as "with
 * f(x) = ...". Any failure after "with" rewinds the lexer to before that keyword. The value and
 * the body are built in separate builders and passed to makeDeclaration only after every part has
 * matched.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;

/**
 * <pre>{@code
 * with a = b : c
 * }</pre>
 */
class RuleDeclarationExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "declaration";
  }

  @Override
  boolean match(ExprNodeBuilder acceptor, ExprLexer lexer) {
    PositionBackup backup = lexer.rememberPosition();
    if (!lexer.match(ExprFixedToken.WITH)) {
      return false;
    }
    String name = lexer.matchIdentifier();
    if (name == null) {
      backup.restorePosition();
      return false;
    }
    IntRange nameRange = lexer.getLastMatchRange();
    assert nameRange != null;
    ExprNodeBuilder value = new ExprNodeBuilder();
    {
      // The function form is tried first. On failure the lexer rewinds to just after the name and
      // value is cleared, so the plain variable form starts from an empty builder.
      PositionBackup functionDeclarationBackup = lexer.rememberPosition();
      boolean functionDeclared = ExecutableUtils.matchParameters(value, lexer)
        && lexer.match(ExprFixedToken.EQ)
        && ExecutableUtils.matchNestedExpression(value, lexer, ExprParser.DECLARATION_BODY);
      if (functionDeclared) {
        // The function range runs from the start of the name to one past the current lexer index;
        // a name at 5 with the lexer at 20 gives 5..21.
        IntRange lambdaRange = new IntRange(nameRange.getFrom(), lexer.getPosition().index() + 1);
        value.setRange(lambdaRange);
      } else {
        functionDeclarationBackup.restorePosition();
        value.reset();
        boolean variableDeclared = lexer.match(ExprFixedToken.EQ) && ExprParser.DECLARATION_BODY.match(value, lexer);
        if (!variableDeclared) {
          backup.restorePosition();
          return false;
        }
      }
    }
    // A missing colon rejects the whole declaration even when the value parsed.
    if (!lexer.match(ExprFixedToken.COLON)) {
      backup.restorePosition();
      return false;
    }
    ExprNodeBuilder expr = new ExprNodeBuilder();
    if (!ExprParser.EXPRESSION.match(expr, lexer)) {
      backup.restorePosition();
      return false;
    }
    acceptor.makeDeclaration(name, nameRange, value, expr);
    return true;
  }
}
