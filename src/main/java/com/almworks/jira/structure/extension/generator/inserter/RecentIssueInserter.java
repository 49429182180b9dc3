/*
 * Puts the current user's recently viewed issues into the structure by handing a fixed JQL query,
 * issues in issueHistory() ordered by last viewed date newest first, to the inherited JqlInserter
 * fragment creation. The query result can change without anything else signalling a change, so
 * each generation also registers a timed update checker that asks for regeneration after a
 * configurable interval.
 */
package com.almworks.jira.structure.extension.generator.inserter;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.TimedUpdateChecker;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SortOrder;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class RecentIssueInserter extends JqlInserter {
  /**
   * Built once and shared by every instance, since it takes no parameters.
   */
  private static final Query RECENT_ISSUES_QUERY = JqlQueryBuilder.newBuilder()
    .where().addFunctionCondition("issue", Operator.IN, "issueHistory")
    .endWhere().orderBy()
    .lastViewedDate(SortOrder.DESC)
    .buildQuery();

  /**
   * Read once per instance, in milliseconds, from the dark feature with a default of one minute,
   * then converted to the nanoseconds TimedUpdateChecker takes; 60000 ms becomes 60,000,000,000
   * ns.
   */
  private final long myRecentItemsRefreshIntervalNs =
    TimeUnit.MILLISECONDS.toNanos(DarkFeatures.getLong("structure.issue.inserter.refreshRecentInterval", TimeUnit.MINUTES.toMillis(1)));

  public RecentIssueInserter(StructurePluginHelper helper, JqlQueryParser queryParser, SearchService searchService, ProjectScopeCache scopeCache) {
    super(helper, queryParser, searchService, scopeCache);
  }

  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context, @NotNull ItemForestBuilder builder) {
    createFragment(RECENT_ISSUES_QUERY, parameters, context, builder);
    // Registered on every generation, so the recent list is refreshed on a timer as well as by
    // other checks.
    context.addUpdateChecker(new TimedUpdateChecker(myRecentItemsRefreshIntervalNs));
  }

}
