/*
 * Hands out the first step of a new structure query builder chain.
 */
package com.almworks.jira.structure.api.query;

import org.jetbrains.annotations.NotNull;

public interface StructureQueryBuilderFactory {
  @NotNull
  StructureQueryBuilder.StartStep<StructureQueryBuilder.Head> builder();
}
