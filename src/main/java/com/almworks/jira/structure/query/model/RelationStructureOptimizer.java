package com.almworks.jira.structure.query.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Brings a relation to a simpler equivalent form, so that equivalent relations compare equal:
 * nested unions and intersections are flattened and duplicates dropped, a double complement
 * cancels, and a union or intersection of one relation is that relation.
 */
public class RelationStructureOptimizer {
  @NotNull
  public static UnaryRelation optimize(@NotNull UnaryRelation relation) {
    if (relation instanceof Composition) {
      Composition c = (Composition) relation;
      return new Composition(optimize(c.getUnary()), c.getBinary());
    }
    if (relation instanceof UnaryRelation.Complement) {
      UnaryRelation child = optimize(relation.getChildren().get(0));
      return child instanceof UnaryRelation.Complement ? child.getChildren().get(0) : new UnaryRelation.Complement(child);
    }
    if (relation instanceof UnaryRelation.Junction) {
      Set<UnaryRelation> children = new LinkedHashSet<>();
      for (UnaryRelation child : relation.getChildren()) {
        UnaryRelation optimized = optimize(child);
        if (optimized.getClass() == relation.getClass()) children.addAll(optimized.getChildren());
        else children.add(optimized);
      }
      if (children.size() == 1) return children.iterator().next();
      List<UnaryRelation> list = new ArrayList<>(children);
      return relation instanceof UnaryRelation.Union ? new UnaryRelation.Union(list) : new UnaryRelation.Intersection(list);
    }
    return relation;
  }
}
