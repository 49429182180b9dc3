/*
 * Picks a value for a unary relation by its runtime class through a chain of builder calls. when()
 * gives a Start, and its empty or jumpTo methods create a Step that records one handler per
 * relation class in a map. Each later call adds one kind. The closing intersection or otherwise
 * call wraps that map in a MatchStep and applies it to the relation. Handlers get the MatchStep,
 * so composite kinds can match their children against the same map. The first handler recorded for
 * a kind wins, and a relation whose class has no handler makes matching throw
 * IllegalStateException.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.La2;
import com.atlassian.query.Query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Computes a value from a unary relation by its kind, with one case per kind in a fixed order:
 * <pre>
 * when(relation).empty(..).issueList(..).jql(..).constraint(..).composition(..).complement(..).union(..).intersection(..)
 * </pre>
 * The last case gives the result. The jumpTo starts handle the skipped kinds with one function, and
 * otherwise(..) ends early, handling all the kinds not given. A composite kind given as (initial,
 * fold) folds the results of its parts, starting with initial.
 */
public class UnaryRelationMatcher {
  private UnaryRelationMatcher() {
  }

  @NotNull
  public static Start when(@NotNull UnaryRelation relation) {
    return new Start(relation);
  }

  public interface CaseIssueList<T> {
    T then(@NotNull LongList issueIds, @NotNull List<String> issueKeys);
  }

  public interface CaseJql<T> {
    T then(Query query);
  }

  public interface CaseConstraint<T> {
    T then(String constraintName, List<String> arguments);
  }

  /**
   * A named subtype of La2 that takes the full matcher and the composition, so it can be passed to
   * composition(La2) as an anonymous class with its type argument written out.
   */
  public static abstract class CaseComposition<T> extends La2<MatchStep<T>, Composition, T> {
  }

  public static class Start {
    private final UnaryRelation myRelation;

    private Start(UnaryRelation relation) {
      myRelation = relation;
    }

    @NotNull
    public <T> Step<T> empty(T value) {
      // Every Step starts either here or in a jumpTo method, and each of these records a handler
      // for Empty, so Empty always has a case.
      return new Step<T>(myRelation).put(UnaryRelation.Empty.class, (m, r) -> value);
    }

    @NotNull
    public <T> Step<T> jumpToJql(@NotNull La<UnaryRelation, T> otherwise) {
      // The otherwise function is given the relation itself, so one function serves both skipped
      // kinds, Empty and IssueList.
      return new Step<T>(myRelation).defaults(otherwise, UnaryRelation.Empty.class, UnaryRelation.IssueList.class);
    }

    @NotNull
    public <T> Step<T> jumpToConstraint(@NotNull La<UnaryRelation, T> otherwise) {
      // Each jumpTo builds on the previous one: this start covers Empty, IssueList and Jql, and
      // jumpToComposition adds Constraint as well.
      return jumpToJql(otherwise).defaults(otherwise, UnaryRelation.Jql.class);
    }

    @NotNull
    public <T> Step<T> jumpToComposition(@NotNull La<UnaryRelation, T> otherwise) {
      return jumpToConstraint(otherwise).defaults(otherwise, UnaryRelation.Constraint.class);
    }
  }

  public static class Step<T> {
    private final UnaryRelation myRelation;
    /**
     * Keyed by the exact relation class; the same map, not a copy, is handed to the MatchStep that
     * the final call creates.
     */
    private final Map<Class<?>, BiFunction<MatchStep<T>, UnaryRelation, T>> myCases = new HashMap<>();

    private Step(UnaryRelation relation) {
      myRelation = relation;
    }

    private Step<T> put(Class<?> kind, BiFunction<MatchStep<T>, UnaryRelation, T> handler) {
      // putIfAbsent keeps the handler recorded first, so the otherwise methods, which run last,
      // only fill kinds that have no case yet.
      myCases.putIfAbsent(kind, handler);
      return this;
    }

    private Step<T> defaults(La<UnaryRelation, T> otherwise, Class<?>... kinds) {
      // These handlers ignore the MatchStep and pass the relation straight to the otherwise
      // function.
      for (Class<?> kind : kinds) put(kind, (m, r) -> otherwise.la(r));
      return this;
    }

    /**
     * The fold handler calls initial.get() each time it runs; the overloads that take a value wrap
     * it in a supplier that returns that same object every time.
     */
    private Step<T> fold(Class<?> kind, Supplier<T> initial, La2<T, T, T> fold) {
      return put(kind, (m, r) -> {
        T result = initial.get();
        // Children are matched recursively and folded left to right: children A and B give
        // fold(fold(initial, match(A)), match(B)), and a relation with no children gives initial.
        for (UnaryRelation child : r.getChildren()) {
          result = fold.la(result, m.match(child));
        }
        return result;
      });
    }

    @NotNull
    public Step<T> issueList(T value) {
      return put(UnaryRelation.IssueList.class, (m, r) -> value);
    }

    @NotNull
    public Step<T> issueList(@NotNull CaseIssueList<T> handler) {
      // The cast holds because this handler is stored under IssueList.class and lookup uses the
      // relation's exact class.
      return put(UnaryRelation.IssueList.class, (m, r) ->
        handler.then(((UnaryRelation.IssueList) r).getIssueIds(), ((UnaryRelation.IssueList) r).getIssueKeys()));
    }

    @NotNull
    public Step<T> jql(T value) {
      return put(UnaryRelation.Jql.class, (m, r) -> value);
    }

    @NotNull
    public Step<T> jql(@NotNull CaseJql<T> handler) {
      return put(UnaryRelation.Jql.class, (m, r) -> handler.then(((UnaryRelation.Jql) r).getQuery()));
    }

    @NotNull
    public Step<T> constraint(T value) {
      return put(UnaryRelation.Constraint.class, (m, r) -> value);
    }

    @NotNull
    public Step<T> constraint(@NotNull CaseConstraint<T> handler) {
      return put(UnaryRelation.Constraint.class, (m, r) ->
        handler.then(((UnaryRelation.Constraint) r).getName(), ((UnaryRelation.Constraint) r).getArguments()));
    }

    @NotNull
    public Step<T> composition(T initial, @NotNull La2<T, T, T> fold) {
      return fold(Composition.class, () -> initial, fold);
    }

    @NotNull
    public Step<T> composition(@NotNull La2<MatchStep<T>, Composition, T> handler) {
      // Unlike the folding overload, this handler gets the MatchStep and decides itself which
      // parts of the composition to match.
      return put(Composition.class, (m, r) -> handler.la(m, (Composition) r));
    }

    @NotNull
    public Step<T> complement(T initial, @NotNull La2<T, T, T> fold) {
      return fold(UnaryRelation.Complement.class, () -> initial, fold);
    }

    @NotNull
    public Step<T> union(T initial, @NotNull La2<T, T, T> fold) {
      return fold(UnaryRelation.Union.class, () -> initial, fold);
    }

    public T intersection(T initial, @NotNull La2<T, T, T> fold) {
      // Intersection is the last case, so this call records it and evaluates at once, returning
      // the value instead of a Step.
      return fold(UnaryRelation.Intersection.class, () -> initial, fold).match();
    }

    /**
     * The value for every kind not given.
     */
    public T otherwise(T value) {
      // Covers every kind except Empty, which every Step already has; kinds given earlier keep
      // their handlers because put does not overwrite.
      return defaults(La.constant(value), UnaryRelation.IssueList.class, UnaryRelation.Jql.class, UnaryRelation.Constraint.class, Composition.class,
        UnaryRelation.Complement.class, UnaryRelation.Union.class, UnaryRelation.Intersection.class).match();
    }

    /**
     * Folds the composite kinds not given.
     */
    public T otherwise(@NotNull Supplier<T> initial, @NotNull La2<T, T, T> fold) {
      // Only the four composite kinds are filled here; a relation of a leaf kind that was never
      // given still fails in MatchStep.match.
      fold(Composition.class, initial, fold);
      fold(UnaryRelation.Complement.class, initial, fold);
      fold(UnaryRelation.Union.class, initial, fold);
      return fold(UnaryRelation.Intersection.class, initial, fold).match();
    }

    private T match() {
      // Matching starts at the root relation; composite handlers re-enter the same MatchStep for
      // their children.
      return new MatchStep<>(myCases).match(myRelation);
    }
  }

  /**
   * The complete matcher, passed to the cases so that they can match the parts of a relation.
   */
  public static class MatchStep<T> {
    private final Map<Class<?>, BiFunction<MatchStep<T>, UnaryRelation, T>> myCases;

    private MatchStep(Map<Class<?>, BiFunction<MatchStep<T>, UnaryRelation, T>> cases) {
      myCases = cases;
    }

    public T match(@NotNull UnaryRelation relation) {
      // Lookup uses getClass(), so an instance of a subclass of a registered kind finds no
      // handler.
      BiFunction<MatchStep<T>, UnaryRelation, T> handler = myCases.get(relation.getClass());
      if (handler == null) throw new IllegalStateException("no case for " + relation);
      // Passing this lets the handler match nested relations with the same cases.
      return handler.apply(this, relation);
    }
  }
}
