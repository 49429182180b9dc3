/*
 * Exposes the non-null unary relation that a structure query is built from.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.query.model.UnaryRelation;

import org.jetbrains.annotations.NotNull;

public interface RelationBasedStructureQuery {
  @NotNull
  UnaryRelation getRelation();
}
