/*
 * Computes a value from a binary relation by its kind. The chain from when(..) to union(..) fills
 * a table of values for the five basic kinds and records how to treat inverses, and union(..) then
 * builds a MatchStep whose matchF does the dispatch. A basic relation looks up its kind's value.
 * An inverse matches the relation it wraps and folds that result. The union handler receives the
 * MatchStep, so it can match the union's children through matchF.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.La2;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

/**
 * Computes a value from a binary relation by its kind, in the fixed order
 * when(relation).self(..).issue(..).parent(..).ancestor(..).prevSibling(..).inverse(..).union(..);
 * the last case gives the result. An inverse given as (initial, fold) folds the result of the
 * relation it inverts.
 */
public class BinaryRelationMatcher {
  private BinaryRelationMatcher() {
  }

  @NotNull
  public static Start when(@NotNull BinaryRelation relation) {
    return new Start(relation);
  }

  /**
   * A subclass has the handler type that union(..) takes, so it can be passed there directly.
   */
  public static abstract class CaseUnion<T> extends La2<MatchStep<T>, BinaryUnion, T> {
  }

  public static class Start {
    private final BinaryRelation myRelation;

    private Start(BinaryRelation relation) {
      myRelation = relation;
    }

    @NotNull
    public <T> Step<T> self(T value) {
      return new Step<T>(myRelation).basic(BinaryRelations.EquivalenceClass.SELF, value);
    }
  }

  public static class Step<T> {
    private final BinaryRelation myRelation;
    private final Map<BinaryRelations.EquivalenceClass, T> myBasic = new EnumMap<>(BinaryRelations.EquivalenceClass.class);
    private BiFunction<MatchStep<T>, BinaryRelation.Inverse, T> myInverse;

    private Step(BinaryRelation relation) {
      myRelation = relation;
    }

    private Step<T> basic(BinaryRelations.EquivalenceClass kind, T value) {
      myBasic.put(kind, value);
      return this;
    }

    @NotNull
    public Step<T> issue(T value) {
      return basic(BinaryRelations.EquivalenceClass.ISSUE, value);
    }

    @NotNull
    public Step<T> parent(T value) {
      return basic(BinaryRelations.EquivalenceClass.PARENT, value);
    }

    @NotNull
    public Step<T> ancestor(T value) {
      return basic(BinaryRelations.EquivalenceClass.ANCESTOR, value);
    }

    @NotNull
    public Step<T> prevSibling(T value) {
      return basic(BinaryRelations.EquivalenceClass.PREV_SIBLING, value);
    }

    @NotNull
    public Step<T> inverse(T initial, @NotNull La2<T, T, T> fold) {
      // The wrapped relation is matched recursively by the same matcher: for when(CHILD) with
      // parent(1) and inverse(10, sum), CHILD wraps PARENT, matchF gives 1 and the fold gives 11.
      myInverse = (m, r) -> fold.la(initial, m.matchF.la(r.getRelation()));
      return this;
    }

    public T union(@NotNull La2<MatchStep<T>, BinaryUnion, T> handler) {
      return new MatchStep<>(this, handler).matchF.la(myRelation);
    }
  }

  /**
   * The complete matcher; matchF matches any binary relation.
   */
  public static class MatchStep<T> {
    public final La<BinaryRelation, T> matchF;

    private MatchStep(Step<T> step, La2<MatchStep<T>, BinaryUnion, T> union) {
      matchF = new La<BinaryRelation, T>() {
        @Override
        public T la(BinaryRelation relation) {
          if (relation instanceof BinaryRelations.Basic) return step.myBasic.get(((BinaryRelations.Basic) relation).getKind());
          if (relation instanceof BinaryRelation.Inverse) return step.myInverse.apply(MatchStep.this, (BinaryRelation.Inverse) relation);
          // Anything that is neither basic nor an inverse is cast to a union, so these three kinds
          // must cover every relation passed in.
          return union.la(MatchStep.this, (BinaryUnion) relation);
        }
      };
    }
  }
}
