/*
 * Parses formula text by recursive descent: each rule tries to match at the lexer's position and,
 * on success, fills the builder it was given. Tighter rules are declared first, because each
 * static rule must already be set when a looser rule built from it is initialised. parse runs the
 * top rule, requires that no input remains, and only then builds the tree with identity maps for
 * the ranges. On failure it returns the lexer's expected tokens instead of a tree, and comment
 * ranges are collected either way.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.util.lang.PositionAwareCharSource;
import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The grammar of the formula language, loosest binding first:
 * <pre>
 * expression     = declaration | if | lambda | or-expression
 * or-expression  = and-expression ("or" and-expression)*
 * and-expression = negation ("and" negation)*
 * negation       = "not" negation | comparison
 * comparison     = concatenation [("=" | "!=" | "<" | "<=" | ">" | ">=") concatenation]
 * concatenation  = sum ("concat" sum)*
 * sum            = product (("+" | "-") product)*
 * product        = unary (("*" | "/") unary)*
 * unary          = ("-" | "+" | "not") unary | postfix-chain
 * postfix-chain  = (parentheses | value) ("." call | "." identifier)*
 * value          = """text""" | literal | "undefined" | jql{...} | aggregation | call | variable | "$"
 * </pre>
 * Comments (slash-star and double slash) may stand wherever whitespace may.
 */
public class ExprParser {
  static final ExprParserRule VARIABLE = rule("variable", (acceptor, lexer) -> {
    String name = lexer.matchIdentifier();
    if (name == null) return false;
    acceptor.makeVariable(name, lexer.getLastMatchRange());
    return true;
  });

  /**
   * The dollar sign becomes an ordinary variable whose name is "$".
   */
  static final ExprParserRule IMPLICIT_VARIABLE = rule("$", (acceptor, lexer) -> {
    if (!lexer.match(ExprFixedToken.DOLLAR)) return false;
    acceptor.makeVariable("$", lexer.getLastMatchRange());
    return true;
  });

  static final ExprParserRule LITERAL = rule("literal", (acceptor, lexer) -> {
    // The undefined keyword yields the UNDEFINED literal.
    if (lexer.match(ExprFixedToken.UNDEFINED)) {
      acceptor.makeLiteral(SpecialExprValue.UNDEFINED, lexer.getLastMatchRange());
      return true;
    }
    ExprValue value = lexer.matchLiteral();
    if (value == null) return false;
    acceptor.makeLiteral(value, lexer.getLastMatchRange());
    return true;
  });

  static final ExprParserRule STRING_INTERPOLATION = new RuleStringInterpolation();
  static final ExprParserRule EXTERNAL_LANGUAGE = new RuleExternalLanguageExpression();
  static final ExprParserRule AGGREGATION = new RuleAggregation();
  static final ExprParserRule FUNCTION_CALL = new RuleFunctionCall();

  /**
   * The first alternative that matches wins, so FUNCTION_CALL gets an identifier before VARIABLE
   * can take it as a plain name.
   */
  static final ExprParserRule VALUE_EXPRESSION = rule("value", (acceptor, lexer) ->
    STRING_INTERPOLATION.match(acceptor, lexer)
      || LITERAL.match(acceptor, lexer)
      || EXTERNAL_LANGUAGE.match(acceptor, lexer)
      || AGGREGATION.match(acceptor, lexer)
      || FUNCTION_CALL.match(acceptor, lexer)
      || VARIABLE.match(acceptor, lexer)
      || IMPLICIT_VARIABLE.match(acceptor, lexer));

  static final ExprParserRule PARENTHESIS_EXPRESSION = new RuleParenthesisExpression();
  static final ExprParserRule POSTFIX_CHAIN_EXPRESSION = new RulePostfixChainExpression();

  /**
   * Unary operators apply to a single postfix chain; two minus signs in a row give a minus call
   * whose argument is another minus call.
   */
  static final ExprParserRule UNARY_EXPRESSION = prefixRule("unary",
    ImmutableSet.of(ExprFixedToken.MINUS, ExprFixedToken.PLUS, ExprFixedToken.NOT), POSTFIX_CHAIN_EXPRESSION);
  /**
   * Each level uses the one before it as its operand rule, so * binds tighter than +, + tighter
   * than concat, and so on up to or.
   */
  static final ExprParserRule MULTIPLICATIVE_EXPRESSION =
    new RuleInfixOperator(UNARY_EXPRESSION, ExprFixedToken.MULTIPLY, ExprFixedToken.DIVIDE);
  static final ExprParserRule ADDITIVE_EXPRESSION =
    new RuleInfixOperator(MULTIPLICATIVE_EXPRESSION, ExprFixedToken.PLUS, ExprFixedToken.MINUS);
  static final ExprParserRule INFIX_CALL_EXPRESSION = new RuleInfixOperator(ADDITIVE_EXPRESSION, ExprFixedToken.CONCAT);
  static final ExprParserRule COMPARISON_EXPRESSION = new RuleComparisonExpression();
  /**
   * This not covers a whole comparison: not a = b means not(a = b), whereas the unary not binds
   * only to a postfix chain.
   */
  static final ExprParserRule NEGATION_EXPRESSION = prefixRule("negation", ImmutableSet.of(ExprFixedToken.NOT), COMPARISON_EXPRESSION);
  static final ExprParserRule MULTIPLICATIVE_LOGICAL_EXPRESSION = new RuleInfixOperator(NEGATION_EXPRESSION, ExprFixedToken.AND);
  static final ExprParserRule ADDITIVE_LOGICAL_EXPRESSION = new RuleInfixOperator(MULTIPLICATIVE_LOGICAL_EXPRESSION, ExprFixedToken.OR);

  static final ExprParserRule IF_EXPRESSION = new RuleIfExpression();
  static final ExprParserRule LAMBDA = new RuleLambdaExpression();
  static final ExprParserRule DECLARATION_BODY = new RuleDeclarationBody();
  static final ExprParserRule DECLARATION = new RuleDeclarationExpression();
  static final ExprParserRule EXPRESSION = new RuleExpression();

  /**
   * The whole text must be one expression; a null text parses as the empty one, which fails.
   */
  @NotNull
  public static ExprParseResult parse(@Nullable String expression) {
    // A null text is treated as the empty string.
    String source = expression == null ? "" : expression;
    ExprLexer lexer = new ExprLexer(new PositionAwareCharSource(source));
    ExprNodeBuilder builder = new ExprNodeBuilder();
    // Matching a prefix is not enough; any input left after the expression fails the parse.
    boolean success = EXPRESSION.match(builder, lexer) && !lexer.canAdvance();
    List<IntRange> comments = new ArrayList<>(lexer.getCommentRanges());
    if (!success) {
      return new ExprParseResult(source, null, null, null, comments, lexer.getExpectedTokens());
    }
    // Identity maps, so each node object keeps its own range even if another node equals it.
    Map<ExprNode, IntRange> ranges = new IdentityHashMap<>();
    Map<ExprNode, List<IntRange>> parameterRanges = new IdentityHashMap<>();
    ExprNode root = builder.build(ranges, parameterRanges);
    return new ExprParseResult(source, root, ranges, parameterRanges, comments);
  }

  private static ExprParserRule rule(String name, BiPredicate<ExprNodeBuilder, ExprLexer> match) {
    return new ExprParserRule() {
      @Override
      boolean match(ExprNodeBuilder acceptor, ExprLexer lexer) {
        return match.test(acceptor, lexer);
      }

      @Override
      public String toString() {
        return name;
      }
    };
  }

  /**
   * An operator token before an operand makes a call of the operator's function; the operand is
   * parsed by the same rule, so operators can repeat. Without the token, nextRule parses.
   */
  private static ExprParserRule prefixRule(String name, Set<ExprFixedToken> operators, ExprParserRule nextRule) {
    return new ExprParserRule() {
      @Override
      boolean match(ExprNodeBuilder acceptor, ExprLexer lexer) {
        // Remembered so that an operator without an operand can be given back to nextRule.
        PositionBackup backup = lexer.rememberPosition();
        ExprFixedToken operator = lexer.match(operators);
        if (operator != null) {
          IntRange range = lexer.getLastMatchRange();
          ExprNodeBuilder operand = new ExprNodeBuilder();
          if (match(operand, lexer)) {
            // The range is the operator's own, not the operand's.
            acceptor.makeFunction(ExprFixedToken.FUNCTIONS.get(operator), range);
            acceptor.addArgument(operand);
            return true;
          }
          // With no operand after the operator, the position goes back before it, so nextRule also
          // sees the operator token.
          backup.restorePosition();
        }
        return nextRule.match(acceptor, lexer);
      }

      @Override
      public String toString() {
        return name + operators;
      }
    };
  }
}
