/*
 * A recursive-descent parser that turns S-JQL text into a UnaryRelation tree, with one method per
 * rule of the grammar in the class comment. Precedence rises from or to and to not to primary. All
 * methods pull tokens from a single SjqlLexer that holds the read position; a failed match leaves
 * that position unchanged, so alternatives can be tried in turn. Errors are raised as the checked
 * Problem with a message key and a position, and query() converts them into a
 * StructureParseException. Relation tokens map to BinaryRelations, which are composed with the
 * operand relation either directly (for "of") or through their inverse (for the other operators).
 */
package com.almworks.jira.structure.query;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.query.model.BinaryRelation;
import com.almworks.jira.structure.query.model.BinaryRelations;
import com.almworks.jira.structure.query.model.Composition;
import com.almworks.jira.structure.query.model.UnaryRelation;
import com.almworks.jira.structure.util.lang.PositionAwareCharSource;
import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.jira.structure.util.lang.SourcePosition;
import com.almworks.jira.structure.util.lang.StructureParseException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.query.Query;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses S-JQL into a relation:
 * <pre>
 * query      = or-expr
 * or-expr    = and-expr ("or" and-expr)*
 * and-expr   = not-expr ("and" not-expr)*
 * not-expr   = "not" not-expr | primary
 * primary    = "(" or-expr ")" | "[" JQL "]" | "empty" | "root" | "leaf"
 *            | ("issue" | "issueKey" | "key") operator issues
 *            | relation ("of" not-expr | operator not-expr | ("is" | "=" | "is not" | "!=") "empty")
 *            | constraint ["(" arguments ")"]
 * operator   = "in" | "=" | "is" | "not in" | "!=" | "is not"
 * issues     = issue | "(" issue ("," issue)* ")"
 * </pre>
 * "R of Q" are the rows that are R of rows of Q: "child of Q" are the children of Q. "R in Q" are
 * the rows that have an R in Q: "child in Q" are the parents of Q; the negative operators take
 * the rows not matched. "R is empty" are the rows without any R.
 */
public class SjqlParser {
  /**
   * The issue-or-X and self-or-X tokens map to the union of ISSUE or SELF with X. The keys of this
   * map are the tokens that primary() hands to relationConstraint.
   */
  private static final Map<SjqlBasicToken, BinaryRelation> RELATIONS = ImmutableMap.<SjqlBasicToken, BinaryRelation>builder()
    .put(SjqlBasicToken.SELF, BinaryRelations.SELF)
    .put(SjqlBasicToken.CHILD, BinaryRelations.CHILD)
    .put(SjqlBasicToken.PARENT, BinaryRelations.PARENT)
    .put(SjqlBasicToken.DESCENDANT, BinaryRelations.DESCENDANT)
    .put(SjqlBasicToken.ANCESTOR, BinaryRelations.ANCESTOR)
    .put(SjqlBasicToken.ISSUE_OR_CHILD, BinaryRelations.union(BinaryRelations.ISSUE, BinaryRelations.CHILD))
    .put(SjqlBasicToken.ISSUE_OR_PARENT, BinaryRelations.union(BinaryRelations.ISSUE, BinaryRelations.PARENT))
    .put(SjqlBasicToken.ISSUE_OR_DESCENDANT, BinaryRelations.union(BinaryRelations.ISSUE, BinaryRelations.DESCENDANT))
    .put(SjqlBasicToken.ISSUE_OR_ANCESTOR, BinaryRelations.union(BinaryRelations.ISSUE, BinaryRelations.ANCESTOR))
    .put(SjqlBasicToken.SELF_OR_CHILD, BinaryRelations.union(BinaryRelations.SELF, BinaryRelations.CHILD))
    .put(SjqlBasicToken.SELF_OR_PARENT, BinaryRelations.union(BinaryRelations.SELF, BinaryRelations.PARENT))
    .put(SjqlBasicToken.SELF_OR_DESCENDANT, BinaryRelations.union(BinaryRelations.SELF, BinaryRelations.DESCENDANT))
    .put(SjqlBasicToken.SELF_OR_ANCESTOR, BinaryRelations.union(BinaryRelations.SELF, BinaryRelations.ANCESTOR))
    .put(SjqlBasicToken.PRECEDING_SIBLING, BinaryRelations.PREV_SIBLING)
    .put(SjqlBasicToken.FOLLOWING_SIBLING, BinaryRelations.NEXT_SIBLING)
    .put(SjqlBasicToken.SIBLING, BinaryRelations.SIBLING)
    .put(SjqlBasicToken.ISSUE_OR_PRECEDING_SIBLING, BinaryRelations.union(BinaryRelations.ISSUE, BinaryRelations.PREV_SIBLING))
    .put(SjqlBasicToken.ISSUE_OR_FOLLOWING_SIBLING, BinaryRelations.union(BinaryRelations.ISSUE, BinaryRelations.NEXT_SIBLING))
    .put(SjqlBasicToken.ISSUE_OR_SIBLING, BinaryRelations.union(BinaryRelations.ISSUE, BinaryRelations.SIBLING))
    .put(SjqlBasicToken.SELF_OR_PRECEDING_SIBLING, BinaryRelations.union(BinaryRelations.SELF, BinaryRelations.PREV_SIBLING))
    .put(SjqlBasicToken.SELF_OR_FOLLOWING_SIBLING, BinaryRelations.union(BinaryRelations.SELF, BinaryRelations.NEXT_SIBLING))
    .put(SjqlBasicToken.SELF_OR_SIBLING, BinaryRelations.union(BinaryRelations.SELF, BinaryRelations.SIBLING))
    .build();
  /**
   * These are the tokens that can start a primary; they are matched as one set, so the lexer picks
   * whichever is next. The words "issuekey" and "key" are not tokens here and are matched later as
   * plain words.
   */
  private static final Set<SjqlBasicToken> PRIMARY_TOKENS = ImmutableSet.<SjqlBasicToken>builder()
    .addAll(RELATIONS.keySet())
    .add(SjqlBasicToken.LPAREN, SjqlBasicToken.LBRACKET, SjqlBasicToken.EMPTY, SjqlBasicToken.ROOT, SjqlBasicToken.LEAF, SjqlBasicToken.ISSUE)
    .build();
  /**
   * NOT alone is accepted as the start of "not in", and positive() then requires IN. "is not" is
   * read as IS followed by NOT.
   */
  private static final Set<SjqlBasicToken> OPERATORS = ImmutableSet.of(SjqlBasicToken.OF, SjqlBasicToken.IN, SjqlBasicToken.EQ,
    SjqlBasicToken.IS, SjqlBasicToken.NOT, SjqlBasicToken.NOT_EQ);
  /**
   * Words that start an issue list like "issue" does.
   */
  private static final Set<String> ISSUE_WORDS = ImmutableSet.of("issuekey", "key");

  private final String myQuery;
  private final StructureQueryImpl.Services myServices;
  private final SjqlLexer myLexer;

  public SjqlParser(@NotNull String query, @NotNull StructureQueryImpl.Services services) {
    myQuery = query;
    myServices = services;
    // The constraint trie lets the lexer recognise registered constraint names alongside the
    // standard tokens.
    myLexer = new SjqlLexer(new PositionAwareCharSource(query), services.constraintRegistry.getTrie());
  }

  /**
   * @throws StructureParseException with a {@link Problem} as the cause
   */
  @NotNull
  public StructureQueryImpl query() throws StructureException {
    try {
      // Blank or whitespace-only input is reported as its own problem rather than as an unexpected
      // end.
      if (myLexer.atEnd()) throw problem("empty-query");
      UnaryRelation relation = orExpression();
      // Text left over after a complete expression is an error. For "root leaf", root is parsed,
      // OR does not match, and the problem names "leaf".
      if (!myLexer.atEnd()) throw unexpected();
      return new StructureQueryImpl(relation, myQuery, myServices);
    } catch (Problem p) {
      // The problem key becomes the suffix of the message key, e.g. "s.sjql.error.empty-query",
      // and the Problem is kept as the cause.
      throw new StructureParseException(InternalErrors.INVALID_SJQL, p, p.getPosition(), "s.sjql.error." + p.getProblemKey(), p.getArguments());
    }
  }

  private UnaryRelation orExpression() throws Problem {
    List<UnaryRelation> children = new ArrayList<>();
    do {
      children.add(andExpression());
    } while (myLexer.match(SjqlBasicToken.OR));
    // A single operand is returned as it is, so "root" stays a Complement instead of being wrapped
    // in a one-element Union.
    return children.size() == 1 ? children.get(0) : new UnaryRelation.Union(children);
  }

  private UnaryRelation andExpression() throws Problem {
    List<UnaryRelation> children = new ArrayList<>();
    do {
      children.add(notExpression());
    } while (myLexer.match(SjqlBasicToken.AND));
    // Because andExpression runs once per or-operand, "root and leaf or empty" groups as (root and
    // leaf) or empty.
    return children.size() == 1 ? children.get(0) : new UnaryRelation.Intersection(children);
  }

  private UnaryRelation notExpression() throws Problem {
    // Right recursion makes "not not root" two nested Complements. Since not sits below and, "not
    // root and leaf" means (not root) and leaf.
    if (myLexer.match(SjqlBasicToken.NOT)) return new UnaryRelation.Complement(notExpression());
    return primary();
  }

  private UnaryRelation primary() throws Problem {
    // Returns null when none of PRIMARY_TOKENS is next; constraints and issue words are then
    // tried.
    SjqlBasicToken token = myLexer.match(PRIMARY_TOKENS);
    if (token == SjqlBasicToken.LPAREN) {
      UnaryRelation relation = orExpression();
      expect(SjqlBasicToken.RPAREN);
      return relation;
    }
    if (token == SjqlBasicToken.LBRACKET) return jql();
    if (token == SjqlBasicToken.EMPTY) return UnaryRelation.EMPTY;
    // a root has no parent, a leaf no child
    if (token == SjqlBasicToken.ROOT) return new UnaryRelation.Complement(new Composition(UnaryRelation.ALL, BinaryRelations.CHILD));
    // Composition(ALL, PARENT) is the set of rows that are the parent of some row, that is, rows
    // with a child. Its complement is the set of rows without children.
    if (token == SjqlBasicToken.LEAF) return new UnaryRelation.Complement(new Composition(UnaryRelation.ALL, BinaryRelations.PARENT));
    if (token == SjqlBasicToken.ISSUE) {
      // "issue of Q" maps Q's rows to their issues through ISSUE. Otherwise an operator and an
      // issue list must follow, as in "issue in (PROJ-1, 10)".
      return myLexer.match(SjqlBasicToken.OF) ? new Composition(notExpression(), BinaryRelations.ISSUE) : issues();
    }
    // Any other matched token is a relation, because PRIMARY_TOKENS holds only the tokens handled
    // above plus the keys of RELATIONS.
    if (token != null) return relationConstraint(RELATIONS.get(token));
    SjqlConstraintToken constraint = myLexer.matchConstraint();
    // arguments() returns an empty list when no "(" follows, so a constraint may be written bare.
    if (constraint != null) return new UnaryRelation.Constraint(constraint.getCanonicalRepresentation(), arguments());
    // "issuekey" and "key" are read as plain words. For any other word the position is restored,
    // so the error message names that word.
    PositionBackup backup = myLexer.rememberPosition();
    String word = myLexer.matchWord();
    if (word != null && ISSUE_WORDS.contains(word.toLowerCase(Locale.ROOT))) return issues();
    backup.restorePosition();
    throw unexpected();
  }

  private UnaryRelation relationConstraint(BinaryRelation relation) throws Problem {
    SjqlBasicToken operator = myLexer.match(OPERATORS);
    if (operator == null) throw unexpected();
    // "child of Q" composes Q with CHILD itself, giving the children of Q's rows.
    if (operator == SjqlBasicToken.OF) return new Composition(notExpression(), relation);
    // positive() runs before the empty check so that the NOT of "is not" is already consumed; "is
    // not empty" then reaches the empty branch with positive false.
    boolean positive = positive(operator);
    // Only IS, EQ and NOT_EQ can be followed by empty. With "in", "empty" is parsed as the operand
    // expression instead, so "child in empty" matches no rows rather than the rows without
    // children.
    boolean equality = operator == SjqlBasicToken.IS || operator == SjqlBasicToken.EQ || operator == SjqlBasicToken.NOT_EQ;
    if (equality && myLexer.match(SjqlBasicToken.EMPTY)) {
      // "is empty": no row at all is in the relation
      Composition any = new Composition(UnaryRelation.ALL, BinaryRelations.inverse(relation));
      // ALL composed with the inverse gives the rows that have some related row. "child is empty"
      // complements this to the rows with no child, while "child is not empty" keeps the rows that
      // have one.
      return positive ? new UnaryRelation.Complement(any) : any;
    }
    // The inverse makes "child in Q" the rows that have a child in Q, that is, the parents of Q's
    // rows. "child not in Q" complements this, so it also covers rows without any children.
    Composition related = new Composition(notExpression(), BinaryRelations.inverse(relation));
    return positive ? related : new UnaryRelation.Complement(related);
  }

  /**
   * Reads the rest of a negative operator ("is not", "not in").
   */
  private boolean positive(SjqlBasicToken operator) throws Problem {
    // "is" alone is positive and "is not" is negative.
    if (operator == SjqlBasicToken.IS) return !myLexer.match(SjqlBasicToken.NOT);
    if (operator == SjqlBasicToken.NOT) {
      expect(SjqlBasicToken.IN);
      return false;
    }
    // What remains is IN and EQ, which are positive, and NOT_EQ, which is negative.
    return operator != SjqlBasicToken.NOT_EQ;
  }

  private UnaryRelation issues() throws Problem {
    SjqlBasicToken operator = myLexer.match(OPERATORS);
    // "issue of" is handled in primary, so OF reaching this point (for example "key of") is an
    // error.
    if (operator == null || operator == SjqlBasicToken.OF) throw unexpected();
    boolean positive = positive(operator);
    LongArray ids = new LongArray();
    List<String> keys = new ArrayList<>();
    // Without "(" exactly one issue is read; with it, a comma-separated list is read up to ")".
    boolean list = myLexer.match(SjqlBasicToken.LPAREN);
    do {
      String issue = myLexer.matchWord();
      // Unquoted words are tried first; quoted text covers values made of other characters.
      if (issue == null) issue = myLexer.matchQuoted();
      if (issue == null) throw unexpected();
      // All-digit values are issue ids and everything else is a key: "10001" goes to ids and
      // "PROJ-1" to keys. An empty quoted value also passes allMatch, because the stream is empty.
      if (issue.chars().allMatch(Character::isDigit)) {
        try {
          ids.add(Long.parseLong(issue));
        } catch (NumberFormatException e) {
          // Reached for digit strings too long for a long, such as twenty nines, and for an empty
          // quoted value that parseLong rejects.
          throw problem("unexpected-token", issue);
        }
      } else keys.add(issue);
    } while (list && myLexer.match(SjqlBasicToken.COMMA));
    if (list) expect(SjqlBasicToken.RPAREN);
    UnaryRelation relation = new UnaryRelation.IssueList(ids, keys);
    return positive ? relation : new UnaryRelation.Complement(relation);
  }

  private List<String> arguments() throws Problem {
    List<String> arguments = new ArrayList<>();
    // Having no "(" at all and having an immediate "()" both give no arguments.
    if (!myLexer.match(SjqlBasicToken.LPAREN) || myLexer.match(SjqlBasicToken.RPAREN)) return arguments;
    do {
      // Here quoted text is tried before a plain word, the reverse of the order in issues().
      String argument = myLexer.matchQuoted();
      if (argument == null) argument = myLexer.matchWord();
      if (argument == null) throw unexpected();
      arguments.add(argument);
    } while (myLexer.match(SjqlBasicToken.COMMA));
    expect(SjqlBasicToken.RPAREN);
    return arguments;
  }

  /**
   * The JQL after an opening bracket; "[]" finds all issues.
   */
  private UnaryRelation jql() throws Problem {
    // The last match was the "[" token, so its start index marks the bracket for error positions.
    SourcePosition bracket = SourcePosition.ofIndex(myLexer.getLastMatchRange().getFrom(), myQuery);
    try {
      String jql = myLexer.matchJql(bracket);
      // Whitespace-only JQL such as "[ ]" is built as an empty query instead of being handed to
      // the JQL parser.
      Query query = jql.trim().isEmpty() ? JqlQueryBuilder.newBuilder().buildQuery() : myServices.helper.getJqlQueryParser().parseQuery(jql);
      return new UnaryRelation.Jql(query);
    } catch (JqlParseException e) {
      SjqlInnerJqlException inner = SjqlInnerJqlException.parseException(myLexer.getSource(), bracket, e);
      // SjqlInnerJqlException.parseException supplies the position reported for the problem, and
      // the JQL parser's message becomes the problem's argument.
      throw new Problem("bad-jql", inner.getPosition(), inner, e.getMessage());
    } catch (SjqlInnerJqlException e) {
      // matchJql throws this when the input ends before the matching "]".
      throw new Problem("no-matching-bracket", e.getPosition(), e);
    }
  }

  private void expect(SjqlBasicToken token) throws Problem {
    if (!myLexer.match(token)) throw unexpected();
  }

  private Problem unexpected() {
    String text = myLexer.peekText();
    // At the end of the input the problem is "unexpected-end". Otherwise the next word or char
    // becomes the argument, e.g. "unexpected-token" with ")".
    return text == null ? problem("unexpected-end") : problem("unexpected-token", text);
  }

  private Problem problem(String key, Object... arguments) {
    // Problems created here have no cause and use the lexer's current user-friendly position.
    return new Problem(key, myLexer.getUserFriendlyPosition(), null, arguments);
  }

  /**
   * Why and where a query could not be parsed; the problem key also names the problem in usage
   * statistics.
   */
  public static class Problem extends Exception {
    private final String myProblemKey;
    private final SourcePosition myPosition;
    private final Object[] myArguments;

    Problem(@NotNull String problemKey, @NotNull SourcePosition position, @Nullable Throwable cause, Object... arguments) {
      // The message joins key and position for logs; callers read them through the separate
      // getters.
      super(problemKey + " at " + position, cause);
      myProblemKey = problemKey;
      myPosition = position;
      // The arguments array is stored as given, and getArguments returns that same array.
      myArguments = arguments;
    }

    @NotNull
    public String getProblemKey() {
      return myProblemKey;
    }

    @NotNull
    public SourcePosition getPosition() {
      return myPosition;
    }

    @NotNull
    public Object[] getArguments() {
      return myArguments;
    }
  }
}
