/*
 * Defines each fixed token of the expression language as a constant and registers all of its
 * spellings in a shared trie that the lexer matches against. OR, AND, NOT and NE have several
 * spellings, such as a word plus symbols. FUNCTIONS maps operator tokens to the names of the
 * functions they stand for, and COMMUTATIVE marks which operators are treated as commutative.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.FixedToken;
import com.almworks.jira.structure.util.lang.LexerTrie;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

public class ExprFixedToken extends FixedToken {
  /**
   * Must stay above the constants: static fields initialise in textual order, and each constant's
   * constructor writes to this trie.
   */
  static final LexerTrie<ExprFixedToken> FIXED_TOKEN_TRIE = LexerTrie.create();

  /**
   * Each alternative spelling maps to the same token, so "or", "||" and "|" all lex as OR.
   */
  public static final ExprFixedToken OR = new ExprFixedToken("or", "||", "|");
  public static final ExprFixedToken AND = new ExprFixedToken("and", "&&", "&");
  public static final ExprFixedToken NOT = new ExprFixedToken("not", "!");

  public static final ExprFixedToken LPAREN = new ExprFixedToken("(");
  public static final ExprFixedToken RPAREN = new ExprFixedToken(")");
  public static final ExprFixedToken LCURLY = new ExprFixedToken("{");
  public static final ExprFixedToken RCURLY = new ExprFixedToken("}");
  public static final ExprFixedToken HASHTAG = new ExprFixedToken("#");
  public static final ExprFixedToken COMMA = new ExprFixedToken(",");
  public static final ExprFixedToken DOT = new ExprFixedToken(".");
  public static final ExprFixedToken DOLLAR = new ExprFixedToken("$");
  public static final ExprFixedToken SEMICOLON = new ExprFixedToken(";");
  public static final ExprFixedToken COLON = new ExprFixedToken(":");
  public static final ExprFixedToken TO = new ExprFixedToken("->");
  public static final ExprFixedToken TRIPLE_QUOTE = new ExprFixedToken("\"\"\"");
  public static final ExprFixedToken BACKSLASH = new ExprFixedToken("\\");

  public static final ExprFixedToken PLUS = new ExprFixedToken("+");
  public static final ExprFixedToken MINUS = new ExprFixedToken("-");
  public static final ExprFixedToken MULTIPLY = new ExprFixedToken("*");
  public static final ExprFixedToken DIVIDE = new ExprFixedToken("/");
  public static final ExprFixedToken CONCAT = new ExprFixedToken("concat");

  public static final ExprFixedToken EQ = new ExprFixedToken("=");
  /**
   * EQ and EQEQ are distinct tokens, but FUNCTIONS maps both to the same "eq" function name.
   */
  public static final ExprFixedToken EQEQ = new ExprFixedToken("==");
  public static final ExprFixedToken NE = new ExprFixedToken("!=", "<>");
  public static final ExprFixedToken LT = new ExprFixedToken("<");
  public static final ExprFixedToken LE = new ExprFixedToken("<=");
  public static final ExprFixedToken GT = new ExprFixedToken(">");
  public static final ExprFixedToken GE = new ExprFixedToken(">=");

  public static final ExprFixedToken UNDEFINED = new ExprFixedToken("undefined");
  public static final ExprFixedToken WITH = new ExprFixedToken("with");
  public static final ExprFixedToken IF = new ExprFixedToken("if");
  public static final ExprFixedToken ELSE = new ExprFixedToken("else");

  public static final String ACCESS_FUNCTION_NAME = "access";

  // for unary and binary functions, map from symbol to function name
  public static final Map<ExprFixedToken, String> FUNCTIONS = ImmutableMap.<ExprFixedToken, String>builder()
    .put(OR, "or")
    .put(AND, "and")
    .put(EQ, "eq")
    .put(EQEQ, "eq")
    .put(NE, "ne")
    .put(LT, "lt")
    .put(LE, "le")
    .put(GT, "gt")
    .put(GE, "ge")
    .put(PLUS, "sum")
    .put(MINUS, "minus")
    .put(MULTIPLY, "mul")
    .put(DIVIDE, "div")
    .put(NOT, "not")
    .put(CONCAT, "concat")
    .build();

  /**
   * Only these five tokens count; MINUS, DIVIDE and the comparisons do not.
   */
  public static final Predicate<ExprFixedToken> COMMUTATIVE =
    t -> t == PLUS || t == MULTIPLY || t == AND || t == OR || t == CONCAT;

  /**
   * At least one spelling is required: with none, next() in the delegated constructor throws
   * NoSuchElementException.
   */
  private ExprFixedToken(String ... representations) {
    this(Arrays.asList(representations));
  }

  private ExprFixedToken(Iterable<String> representations) {
    // The first spelling becomes the FixedToken representation; the loop then adds every spelling
    // to the trie, including the first one.
    this(representations.iterator().next(), true);
    for (String representation : representations) {
      addRepresentation(representation);
      // representations with underscores are also registered in canonical form
      if (representation.contains("_")) {
        addRepresentation(canonicalize(representation));
      }
    }
  }

  private ExprFixedToken(String representation, boolean canonicalize) {
    super(representation, canonicalize);
  }

  private void addRepresentation(String representation) {
    LexerTrie.Entry<ExprFixedToken> prev = FIXED_TOKEN_TRIE.put(representation, this);
    // Registering a spelling again for the same token passes, but a spelling claimed by two
    // different tokens fails this assertion when assertions are enabled.
    assert prev == null || prev.getValue() == this : prev + " " + this;
  }
}
