/*
 * Suggests boards for a project. For each board the user can see, it runs the board's filter
 * narrowed to that project and keeps the ids of the boards whose search finds at least one issue.
 */
package com.almworks.jira.structure.optionsource;

import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RapidView;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * A board is relevant for a project when its filter finds issues of the project.
 */
public class DefaultSuggestedSprintBoardsService implements SuggestedSprintBoardsService {
  private static final Logger logger = LoggerFactory.getLogger(DefaultSuggestedSprintBoardsService.class);

  private final GreenHopperIntegration myGreenHopperIntegration;
  private final SearchService mySearchService;

  public DefaultSuggestedSprintBoardsService(GreenHopperIntegration greenHopperIntegration, SearchService searchService) {
    myGreenHopperIntegration = greenHopperIntegration;
    mySearchService = searchService;
  }

  @NotNull
  @Override
  public Set<Long> getSuggestions(@Nullable Long projectId, @Nullable ApplicationUser user) {
    Set<Long> r = new HashSet<>();
    // With no project there is nothing to match, so the empty set is returned.
    if (projectId == null) return r;
    for (RapidView view : myGreenHopperIntegration.getRapidViews(user)) {
      Query filter = myGreenHopperIntegration.getRapidViewFilterQuery(user, view.getId());
      // Boards without a filter query are skipped.
      if (filter == null) continue;
      // Joins the board filter and project = projectId with AND.
      Query query = JqlQueryBuilder.newClauseBuilder(filter).defaultAnd()
        .addClause(new TerminalClauseImpl("project", Operator.EQUALS, new SingleValueOperand(projectId))).buildQuery();
      try {
        // Searches without a page limit and keeps the board if the result list is not empty.
        if (!mySearchService.search(user, query, PagerFilter.getUnlimitedFilter()).getResults().isEmpty()) r.add(view.getId());
      } catch (SearchException e) {
        // A failed search only logs; the board is left out and the loop goes on to the next one.
        logger.warn("cannot search the filter of board " + view.getId(), e);
      }
    }
    return r;
  }
}
