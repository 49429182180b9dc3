/*
 * Models sets of forest rows that evaluate against a query context into bit sets of row indices.
 * The leaf kinds read issue ids, JQL results or extension constraints from the context, and
 * complement, union and intersection combine their children's sets. Every eval in this file
 * returns a fresh BitSet, and Complement relies on that when it flips its child's set in place.
 * The kinds compare by structure, so equivalent trees built separately are equal, and getChildren
 * exposes the nested relations to code that walks the tree.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.jira.structure.query.SjqlConstraintToken;
import com.almworks.jira.structure.util.lang.LexerTrie;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A set of rows of a forest, as S-JQL describes it: empty, an issue list, a JQL query, a custom
 * constraint, a {@link Composition} with a binary relation, or the complement, union or
 * intersection of others. Relations are compared by structure; {@link UnaryRelationMatcher}
 * dispatches on the kind.
 */
public abstract class UnaryRelation {
  public static final UnaryRelation EMPTY = new Empty();
  /**
   * The complement of the empty set: flipping no rows gives every row of the forest.
   */
  public static final UnaryRelation ALL = new Complement(EMPTY);

  /**
   * @return forest indices of the matching rows
   */
  @NotNull
  abstract BitSet eval(@NotNull QueryContextImpl context);

  /**
   * The relations this one is made of, in order.
   */
  @NotNull
  List<UnaryRelation> getChildren() {
    // Leaf kinds have no children; the combining kinds override this.
    return Collections.emptyList();
  }

  public static final class Empty extends UnaryRelation {
    /**
     * Private, so EMPTY is the only instance and the identity equality it inherits is enough.
     */
    private Empty() {
    }

    @NotNull
    @Override
    BitSet eval(@NotNull QueryContextImpl context) {
      return new BitSet();
    }

    @Override
    public String toString() {
      return "empty";
    }
  }

  /**
   * The rows of the issues given by id or by key.
   */
  public static final class IssueList extends UnaryRelation {
    private final LongList myIssueIds;
    private final List<String> myIssueKeys;

    public IssueList(@NotNull LongList issueIds, @NotNull List<String> issueKeys) {
      myIssueIds = issueIds;
      myIssueKeys = Collections.unmodifiableList(issueKeys);
    }

    @NotNull
    public LongList getIssueIds() {
      return myIssueIds;
    }

    @NotNull
    public List<String> getIssueKeys() {
      return myIssueKeys;
    }

    @NotNull
    @Override
    BitSet eval(@NotNull QueryContextImpl context) {
      // Keys that resolve to no issue are dropped, and ids whose issues have no row in the forest
      // simply select nothing.
      List<Long> ids = new ArrayList<>(myIssueIds.toList());
      for (String key : myIssueKeys) {
        Long id = context.resolveIssueKey(key);
        if (id != null) ids.add(id);
      }
      return context.getIssueRows(ids);
    }

    @Override
    public boolean equals(Object o) {
      // Order counts, so lists of the same issues in another order are not equal even though they
      // select the same rows.
      return o instanceof IssueList && myIssueIds.toList().equals(((IssueList) o).myIssueIds.toList())
        && myIssueKeys.equals(((IssueList) o).myIssueKeys);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myIssueIds.toList(), myIssueKeys);
    }

    @Override
    public String toString() {
      return "issues" + myIssueIds.toList() + myIssueKeys;
    }
  }

  /**
   * The rows of the issues that a JQL query finds.
   */
  public static final class Jql extends UnaryRelation {
    private final Query myQuery;

    public Jql(@NotNull Query query) {
      myQuery = query;
    }

    @NotNull
    public Query getQuery() {
      return myQuery;
    }

    @NotNull
    @Override
    BitSet eval(@NotNull QueryContextImpl context) {
      return context.getJqlRows(myQuery);
    }

    /**
     * Queries are compared by their text.
     */
    @Override
    public boolean equals(Object o) {
      return o instanceof Jql && String.valueOf(myQuery).equals(String.valueOf(((Jql) o).myQuery));
    }

    @Override
    public int hashCode() {
      return String.valueOf(myQuery).hashCode();
    }

    @Override
    public String toString() {
      return "[" + myQuery + "]";
    }
  }

  /**
   * A constraint that an extension adds, by its name; an unknown name matches nothing.
   */
  public static final class Constraint extends UnaryRelation {
    private final String myName;
    private final List<String> myArguments;

    public Constraint(@NotNull String name, @NotNull List<String> arguments) {
      myName = name;
      myArguments = Collections.unmodifiableList(arguments);
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @NotNull
    public List<String> getArguments() {
      return myArguments;
    }

    @NotNull
    @Override
    BitSet eval(@NotNull QueryContextImpl context) {
      // The name is looked up in the registry's trie of constraint names on each evaluation.
      LexerTrie.MatchingIterator<SjqlConstraintToken> match = context.getServices().constraintRegistry.getTrie().match(myName);
      BitSet result = new BitSet();
      if (match.matches()) {
        StructureQueryConstraint constraint = match.getValue().getConstraint();
        // Each index that the constraint's filter yields from the range of all row indices, given
        // the arguments, is set in the result.
        for (IntIterator it : constraint.filter(context.universum().iterator(), myArguments, context)) {
          result.set(it.value());
        }
      }
      return result;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Constraint && myName.equalsIgnoreCase(((Constraint) o).myName) && myArguments.equals(((Constraint) o).myArguments);
    }

    @Override
    public int hashCode() {
      // The name is lowercased because equals ignores its case; constraints named in different
      // cases must get equal hashes.
      return Objects.hash(myName.toLowerCase(), myArguments);
    }

    @Override
    public String toString() {
      return myName + myArguments;
    }
  }

  public static final class Complement extends UnaryRelation {
    private final UnaryRelation myChild;

    public Complement(@NotNull UnaryRelation child) {
      myChild = child;
    }

    @NotNull
    @Override
    List<UnaryRelation> getChildren() {
      return Collections.singletonList(myChild);
    }

    @NotNull
    @Override
    BitSet eval(@NotNull QueryContextImpl context) {
      // The child's set is flipped in place rather than copied, only over [0, size), so no bit
      // lies past the last row; for size 4 and child {1} the result is {0, 2, 3}.
      BitSet result = myChild.eval(context);
      result.flip(0, context.getForest().size());
      return result;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Complement && myChild.equals(((Complement) o).myChild);
    }

    @Override
    public int hashCode() {
      // Bitwise not keeps the complement's hash apart from its child's.
      return ~myChild.hashCode();
    }

    @Override
    public String toString() {
      return "not(" + myChild + ")";
    }
  }

  /**
   * Rows that match any (for a union) or all (for an intersection) of the children.
   */
  public static abstract class Junction extends UnaryRelation {
    private final List<UnaryRelation> myChildren;

    Junction(@NotNull List<UnaryRelation> children) {
      myChildren = Collections.unmodifiableList(children);
    }

    @NotNull
    @Override
    List<UnaryRelation> getChildren() {
      return myChildren;
    }

    @Override
    public boolean equals(Object o) {
      // The exact class is compared, so a union and an intersection of the same children differ.
      return o != null && o.getClass() == getClass() && myChildren.equals(((Junction) o).myChildren);
    }

    @Override
    public int hashCode() {
      return getClass().hashCode() * 31 + myChildren.hashCode();
    }

    @Override
    public String toString() {
      // Prints as union[...] or intersection[...] from the class name.
      return getClass().getSimpleName().toLowerCase() + myChildren;
    }
  }

  public static final class Union extends Junction {
    public Union(@NotNull List<UnaryRelation> children) {
      super(children);
    }

    @NotNull
    @Override
    BitSet eval(@NotNull QueryContextImpl context) {
      BitSet result = new BitSet();
      // No children give the empty set.
      getChildren().forEach(child -> result.or(child.eval(context)));
      return result;
    }
  }

  public static final class Intersection extends Junction {
    public Intersection(@NotNull List<UnaryRelation> children) {
      super(children);
    }

    @NotNull
    @Override
    BitSet eval(@NotNull QueryContextImpl context) {
      BitSet result = new BitSet();
      // Starts from every row so that each child can only remove rows; with no children the result
      // is all rows, and for size 5 and children {0, 1, 2} and {1, 2, 3} it is {1, 2}.
      result.set(0, context.getForest().size());
      getChildren().forEach(child -> result.and(child.eval(context)));
      return result;
    }
  }
}
