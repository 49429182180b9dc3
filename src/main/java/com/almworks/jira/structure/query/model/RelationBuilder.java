package com.almworks.jira.structure.query.model;

import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryBuilder;
import com.almworks.jira.structure.query.RelationBasedStructureQuery;
import com.almworks.jira.structure.query.StructureQueryImpl;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a relation in code, reading like S-JQL: relation().issue.or().descendant.of.query(q).build()
 * is "issue or descendant of q".
 */
public class RelationBuilder implements StructureQueryBuilder.StartStep<StructureQueryBuilder.Head> {
  private final List<BinaryRelation> myRelations = new ArrayList<>();

  public final RelationStep issue = new RelationStep(BinaryRelations.ISSUE);
  public final RelationStep descendant = new RelationStep(BinaryRelations.DESCENDANT);

  private RelationBuilder() {
  }

  @NotNull
  public static RelationBuilder relation() {
    return new RelationBuilder();
  }

  /**
   * The start of a query for the public builder API. The start step offers no steps of its own, so
   * no query runs from it and the services are not kept.
   */
  @NotNull
  public static StructureQueryBuilder.StartStep<StructureQueryBuilder.Head> query(@NotNull StructureQueryImpl.Services services) {
    return new RelationBuilder();
  }

  public class RelationStep {
    private final BinaryRelation myRelation;
    public final OfStep of;

    private RelationStep(BinaryRelation relation) {
      myRelation = relation;
      of = new OfStep(this);
    }

    /**
     * Adds this relation; the next one is joined to it.
     */
    @NotNull
    public RelationBuilder or() {
      myRelations.add(myRelation);
      return RelationBuilder.this;
    }
  }

  public class OfStep {
    private final RelationStep myLast;

    private OfStep(RelationStep last) {
      myLast = last;
    }

    /**
     * @param query a query made from a relation, such as a parsed one
     */
    @NotNull
    public EndStep query(@NotNull StructureQuery query) {
      List<BinaryRelation> relations = new ArrayList<>(myRelations);
      relations.add(myLast.myRelation);
      UnaryRelation unary = ((RelationBasedStructureQuery) query).getRelation();
      return new EndStep(new Composition(unary, BinaryRelations.union(relations.toArray(new BinaryRelation[0]))));
    }
  }

  public static class EndStep {
    private final UnaryRelation myRelation;

    private EndStep(UnaryRelation relation) {
      myRelation = relation;
    }

    @NotNull
    public UnaryRelation build() {
      return myRelation;
    }
  }
}
