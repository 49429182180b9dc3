/*
 * Turns SJQL text into StructureQueryImpl objects by handing it to SjqlParser with one shared set
 * of services that includes the statistics manager, so parsed queries record usage whenever that
 * manager is present.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;

import org.jetbrains.annotations.NotNull;

public class StructureQueryParserImpl implements StructureQueryParser {
  private final StructureQueryImpl.Services myQueryServices;

  public StructureQueryParserImpl(StructurePluginHelper helper, RowManager rowManager, StructureStatisticsManager statisticsManager, StructureQueryConstraintRegistry constraintRegistry) {
    myQueryServices = StructureQueryImpl.Services.withStatistics(helper, rowManager, statisticsManager, constraintRegistry);
  }

  @NotNull
  @Override
  public StructureQueryImpl parse(@NotNull String query) throws StructureException {
    // A null query is rejected with NullPointerException before parsing, despite the NotNull
    // annotation.
    if (query == null)
      throw new NullPointerException();
    return new SjqlParser(query, myQueryServices).query();
  }
}
