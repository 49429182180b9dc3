/*
 * Creates query builders for the public builder API. Each builder() call builds a new
 * statistics-enabled StructureQueryImpl.Services from the injected helper, row manager, statistics
 * manager and constraint registry, and starts a RelationBuilder chain with it.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.query.StructureQueryBuilder;
import com.almworks.jira.structure.api.query.StructureQueryBuilderFactory;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.query.model.RelationBuilder;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;

/**
 * Implementation of the {@link com.almworks.jira.structure.api.query.StructureQueryBuilderFactory}
 */
public class StructureQueryBuilderFactoryImpl implements StructureQueryBuilderFactory {
  private final StructurePluginHelper myHelper;
  private final RowManager myRowManager;
  private final StructureStatisticsManager myStatisticsManager;
  private final StructureQueryConstraintRegistry myConstraintRegistry;

  public StructureQueryBuilderFactoryImpl(StructurePluginHelper helper, RowManager rowManager,
                                          StructureStatisticsManager statisticsManager,
                                          StructureQueryConstraintRegistry constraintRegistry)
  {
    myHelper = helper;
    myRowManager = rowManager;
    myStatisticsManager = statisticsManager;
    myConstraintRegistry = constraintRegistry;
  }

  @Override
  public StructureQueryBuilder.StartStep<StructureQueryBuilder.Head> builder() {
    // Built on each call, so builders share only the injected components, never a services object.
    StructureQueryImpl.Services queryServices = StructureQueryImpl.Services.withStatistics(myHelper, myRowManager, myStatisticsManager,
      myConstraintRegistry);

    return RelationBuilder.query(queryServices);
  }
}
