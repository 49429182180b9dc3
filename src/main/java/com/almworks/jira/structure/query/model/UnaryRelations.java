/*
 * Helpers over unary relations. They filter forest indices by a relation's evaluated bit set,
 * compare relations with nulls allowed, and render a relation as S-JQL text. The text is built
 * with UnaryRelationMatcher: each leaf kind produces its own text, and union, intersection and
 * complement fold their children's text with an operator. Compositions are unwound recursively
 * through Inverse and BinaryUnion into relation names such as "child of".
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntFindingIterator;
import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.util.La2;
import com.atlassian.jira.jql.util.JqlStringSupport;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnaryRelations {
  /**
   * Maps a relation to a value that is equal for equal relations, for hashing.
   */
  public static final EquivalenceClass EQUIVALENCE_CLASS = new EquivalenceClass();

  /**
   * @param input forest indices to check, in increasing order
   * @return those that match the relation
   * @throws RuntimeSearchException if a JQL search fails
   */
  @NotNull
  public static IntIterator eval(@NotNull UnaryRelation relation, @NotNull QueryContextImpl context, @NotNull IntIterable input) {
    // The relation is evaluated once, before the iteration starts; after that each input index is
    // only tested for membership.
    BitSet matching = relation.eval(context);
    IntIterator it = input.iterator();
    return new IntFindingIterator() {
      @Override
      protected boolean findNext() {
        while (it.hasNext()) {
          int index = it.nextValue();
          // Indices that do not match are skipped, and matching ones come out in input order.
          if (matching.get(index)) {
            myNext = index;
            return true;
          }
        }
        return false;
      }
    };
  }

  public static boolean equals(@Nullable UnaryRelation a, @Nullable UnaryRelation b) {
    // Two nulls are equal; a null and a non-null are not.
    return a == null ? b == null : a.equals(b);
  }

  /**
   * The relation as S-JQL text that parses back into an equal relation.
   */
  @NotNull
  public static String toSjqlString(@NotNull UnaryRelation relation, @NotNull JqlStringSupport jqlStringSupport) {
    return UnaryRelationMatcher.when(relation)
      .empty("empty")
      .issueList((ids, keys) -> {
        List<String> issues = new ArrayList<>();
        // Ids come before keys: ids 10 and 11 with key "A-1" give "issue in (10, 11, A-1)".
        for (LongIterator id : ids) issues.add(String.valueOf(id.value()));
        issues.addAll(keys);
        return "issue in (" + String.join(", ", issues) + ")";
      })
      .jql(query -> "[" + jqlStringSupport.generateJqlString(query) + "]")
      .constraint((name, arguments) -> arguments.isEmpty() ? name
        : arguments.stream().map(UnaryRelations::quote).collect(Collectors.joining(", ", name + "(", ")")))
      .composition(new UnaryRelationMatcher.CaseComposition<String>() {
        @Override
        public String la(UnaryRelationMatcher.MatchStep<String> f, Composition c) {
          // The unary part is rendered recursively and wrapped in parentheses before the relation
          // names are prefixed.
          return composition(c.getBinary(), false, "(" + f.match(c.getUnary()) + ")");
        }
      })
      .complement("", joining("not"))
      .union("", joining(" or "))
      .intersection("", joining(" and "));
  }

  /**
   * Joins the parts in parentheses with the operator; with "not" the one part follows it.
   */
  private static La2<String, String, String> joining(String operator) {
    return new La2<String, String, String>() {
      @Override
      public String la(String acc, String part) {
        // For the first part acc is empty, so no operator goes before it except "not "; each later
        // part adds acc, the operator and the parenthesised part.
        return (acc.isEmpty() ? "not".equals(operator) ? "not " : "" : acc + operator) + "(" + part + ")";
      }
    };
  }

  private static String composition(BinaryRelation binary, boolean inverse, String operand) {
    // Each Inverse flips the flag and unwraps, so two nested inverses cancel out.
    if (binary instanceof BinaryRelation.Inverse) {
      return composition(((BinaryRelation.Inverse) binary).getRelation(), !inverse, operand);
    }
    if (binary instanceof BinaryUnion) {
      // Every member of the union is rendered against the same operand, for example "(parent of
      // (X) or ancestor of (X))".
      return ((BinaryUnion) binary).getChildren().stream().map(child -> composition(child, inverse, operand))
        .collect(Collectors.joining(" or ", "(", ")"));
    }
    // Any other binary relation is cast to Basic, and its kind names the relation.
    return relationName(((BinaryRelations.Basic) binary).getKind(), inverse) + " of " + operand;
  }

  private static String relationName(BinaryRelations.EquivalenceClass kind, boolean inverse) {
    // Only these three kinds have a separate inverse name, for example PARENT with inverse gives
    // "child"; any other kind uses its lower-cased enum name whether inverted or not.
    switch (kind) {
      case PARENT:
        return inverse ? "child" : "parent";
      case ANCESTOR:
        return inverse ? "descendant" : "ancestor";
      case PREV_SIBLING:
        return inverse ? "following_sibling" : "preceding_sibling";
      default:
        return kind.name().toLowerCase();
    }
  }

  private static String quote(String argument) {
    // Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled:
    // a"b becomes "a\"b".
    return '"' + argument.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  /**
   * Relations are compared by structure, so each one stands for its class.
   */
  public static class EquivalenceClass {
    private EquivalenceClass() {
    }

    @NotNull
    public Object match(@NotNull UnaryRelation relation) {
      return relation;
    }
  }
}
