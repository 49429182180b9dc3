/*
 * Parses a triple-quoted string with "$name" and "${expr}" placeholders into a "concat" call. Its
 * arguments are the literal text chunks and the embedded expressions in source order. Text is read
 * in chunks that stop at the closing triple quote, a placeholder start or a backslash escape. Any
 * malformed part resets the acceptor and rewinds the lexer.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;

import org.jetbrains.annotations.NotNull;

class RuleStringInterpolation extends ExprParserRule {
  @Override
  public String toString() {
    return "string interpolation";
  }

  @Override
  boolean match(@NotNull ExprNodeBuilder acceptor, ExprLexer lexer) {
    if (!lexer.match(ExprFixedToken.TRIPLE_QUOTE)) {
      return false;
    }
    PositionBackup backup = lexer.rememberPosition();
    acceptor.makeFunction("concat", IntRange.ZERO);
    // These carry text across a backslash escape, so the escaped character joins the chunks around
    // it: a\"b gives the single literal a"b, with a range from the start of a to the end of b.
    String savedText = null;
    IntRange savedRange = null;
    while (true) {
      String text = lexer.matchUntilFound("(\"\"\")|(\\$\\{)|(\\$[a-zA-Z_])|(\\\\.)");
      if (text == null) {
        break;
      }
      IntRange textRange = lexer.getLastMatchRange();
      if (savedText != null) {
        assert textRange != null;
        assert savedRange != null;
        text = savedText + text;
        textRange = new IntRange(savedRange.getFrom(), textRange.getTo());
        savedText = null;
        savedRange = null;
      }
      if (lexer.match(ExprFixedToken.BACKSLASH)) {
        String escapedSymbol = lexer.matchAny(1);
        savedText = text.isEmpty() ? escapedSymbol : (text + escapedSymbol);
        savedRange = textRange;
        continue;
      }
      // An empty chunk, such as the one between two adjacent placeholders, adds no literal.
      if (!text.isEmpty()) {
        ExprNodeBuilder builder = new ExprNodeBuilder();
        builder.makeLiteral(ExprValue.of(text), textRange);
        acceptor.addArgument(builder);
      }
      if (lexer.match(ExprFixedToken.TRIPLE_QUOTE)) {
        return true;
      }
      // Any stop other than the closing quote or a dollar fails the rule.
      if (!lexer.match(ExprFixedToken.DOLLAR)) {
        break;
      }
      ExprNodeBuilder innerBuilder = new ExprNodeBuilder();
      if (lexer.match(ExprFixedToken.LCURLY)) {
        if (!ExprParser.EXPRESSION.match(innerBuilder, lexer) || !lexer.match(ExprFixedToken.RCURLY)) {
          break;
        }
      } else {
        // The pattern stops only at "$" followed by a letter or underscore, so text such as "$5"
        // stays literal.
        String identifier = lexer.matchIdentifier();
        if (identifier == null) {
          break;
        }
        innerBuilder.makeVariable(identifier, lexer.getLastMatchRange());
      }
      acceptor.addArgument(innerBuilder);
    }
    // Reached only through a break, that is, for an unterminated string or a malformed
    // placeholder.
    acceptor.reset();
    backup.restorePosition();
    return false;
  }
}
