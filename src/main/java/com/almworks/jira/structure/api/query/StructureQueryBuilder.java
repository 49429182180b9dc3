package com.almworks.jira.structure.api.query;

/**
 * The steps of building a structure query in code, see {@link StructureQueryBuilderFactory}.
 */
public interface StructureQueryBuilder {
  /**
   * The step that starts a (sub)query; P is the step that the (sub)query returns to.
   */
  interface StartStep<P> {
  }

  /**
   * The step that holds the whole query.
   */
  interface Head {
  }
}
