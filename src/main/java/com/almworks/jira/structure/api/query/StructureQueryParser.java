package com.almworks.jira.structure.api.query;

import com.almworks.jira.structure.api.error.StructureException;

import org.jetbrains.annotations.NotNull;

public interface StructureQueryParser {
  /**
   * @throws StructureException if the query is not valid S-JQL
   */
  @NotNull
  StructureQuery parse(@NotNull String query) throws StructureException;
}
