/*
 * Inserts the issues of one agile board into the structure, using the board's filter query
 * narrowed to epics only or to non-epic, non-subtask issues. Both createFragment and
 * createActionHandler fetch the board query from the GreenHopper integration and pass it through
 * specifyIsEpic, so that generation and later add checks test the same query. The form methods
 * carry the board id and the epics flag between the edit form and the stored parameters, and the
 * summary method adds the board name for display. The inserter counts as available only while the
 * integration reports board support.
 */
package com.almworks.jira.structure.extension.generator.inserter;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.ActionHandlingAlwaysAllowed;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.ConsumesNewItems;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RapidView;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.query.Query;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConsumesNewItems
@ActionHandlingAlwaysAllowed
public class AgileInserter extends AbstractGenerator.Inserter {
  private static final Logger logger = LoggerFactory.getLogger(AgileInserter.class);

  /**
   * Keys shared by the stored parameters, the edit form and the summary map.
   */
  public static final String RAPID_VIEW_ID = "rapidViewId";
  public static final String INSERT_EPICS = "insertEpics";

  /**
   * Used only in summary parameters, where it holds the board name resolved for the current user.
   */
  public static final String RAPID_VIEW_NAME = "rapidViewName";

  /**
   * Supplies the board filter query, the board name, the epic issue type and the list of boards.
   */
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final StructurePluginHelper myHelper;
  private final ConstantsManager myConstantsManager;
  private final ProjectScopeCache myScopeCache;

  public AgileInserter(GreenHopperIntegration greenHopperIntegration, StructurePluginHelper helper, ConstantsManager constantsManager, ProjectScopeCache scopeCache) {
    myGreenHopperIntegration = greenHopperIntegration;
    myHelper = helper;
    myConstantsManager = constantsManager;
    myScopeCache = scopeCache;
  }

  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context, @NotNull ItemForestBuilder builder) {
    // When no single long id can be read, nothing is inserted and the raw value is logged.
    Long rapidViewId = StructureUtil.getSingleParameterLong(parameters, RAPID_VIEW_ID);
    if (rapidViewId == null) {
      logger.warn("invalid rapid view id: {}", parameters.get(RAPID_VIEW_ID));
      return;
    }

    // The query is resolved for myHelper.getUser(); a board that yields no query for that user
    // inserts nothing.
    Query rapidViewQuery = myGreenHopperIntegration.getRapidViewFilterQuery(myHelper.getUser(), rapidViewId);
    if (rapidViewQuery == null) {
      logger.warn("no query for board with id=" + rapidViewId);
      return;
    }

    boolean insertEpics = StructureUtil.getSingleParameterBoolean(parameters, INSERT_EPICS);
    rapidViewQuery = specifyIsEpic(rapidViewQuery, insertEpics);
    try {
      // Integer.MAX_VALUE is passed as the limit, so board fragments are not capped by a "limit"
      // parameter the way QueryInserter fragments are.
      GeneratorUtil.createJQLFragment(rapidViewQuery, Integer.MAX_VALUE, context, builder, myHelper, myScopeCache);
    } catch (SearchException e) {
      // A search failure is only logged and is not rethrown to the generation context.
      logger.warn("Search error", e);
    }
  }

  /**
   * Adds clauses with AND to the board query: with insertEpics, the query is restricted to the
   * epic type (or to an empty issue type when no epic type exists); without it, the epic type is
   * excluded when known and Util's subtask condition is added with false. For example, board query
   * "project = P" with epic type id E and insertEpics false becomes "project = P AND NOT issuetype
   * = E" plus the subtask clause.
   */
  private Query specifyIsEpic(@NotNull Query query, boolean insertEpics) {
    IssueType epicIssueType = myGreenHopperIntegration.getEpicIssueType();
    String epicTypeId = epicIssueType == null ? null : epicIssueType.getId();
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(query);
    // defaultAnd joins every clause added below to the existing where clause with AND rather than
    // OR.
    JqlClauseBuilder clauseBuilder = builder.where().defaultAnd();
    if (insertEpics) {
      if (epicTypeId != null) {
        clauseBuilder.issueType(epicTypeId);
      } else {
        clauseBuilder.issueType().isEmpty();
      }
    } else {
      if (epicTypeId != null)
        clauseBuilder.not().issueType(epicTypeId);
      Util.addSubtasksCondition(clauseBuilder, false, myConstantsManager);
    }
    return builder.buildQuery();
  }

  /**
   * Builds the same narrowed query as createFragment, so add checks test rows against exactly what
   * generation inserts; with no board id or no board query there is no handler.
   */
  @Nullable
  @Override
  public ActionHandler.InserterActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    Long rapidViewId = StructureUtil.getSingleParameterLong(parameters, RAPID_VIEW_ID);
    if (rapidViewId == null)
      return null;
    Query rapidViewQuery = myGreenHopperIntegration.getRapidViewFilterQuery(myHelper.getUser(), rapidViewId);
    if (rapidViewQuery == null)
      return null;
    boolean insertEpics = StructureUtil.getSingleParameterBoolean(parameters, INSERT_EPICS);
    rapidViewQuery = specifyIsEpic(rapidViewQuery, insertEpics);
    // The board name is looked up for StructureAuth.getUser(), while the query above uses
    // myHelper.getUser().
    String rapidViewName = myGreenHopperIntegration.getRapidViewName(StructureAuth.getUser(), rapidViewId);
    return new AgileActionHandler(rapidViewName, rapidViewQuery);
  }

  /**
   * Returns the boards the integration lists for the current StructureAuth user.
   */
  public List<RapidView> getAllRapidViews() {
    return myGreenHopperIntegration.getRapidViews(StructureAuth.getUser());
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    Long rapidViewId = StructureUtil.getSingleParameterLong(form, RAPID_VIEW_ID);
    Boolean insertEpics = StructureUtil.getSingleParameterBoolean(form, INSERT_EPICS);
    // The board is accepted only when a filter query resolves for the current user; otherwise an
    // error is attached to the board id field and an empty map is returned.
    if (rapidViewId != null
      && myGreenHopperIntegration.getRapidViewFilterQuery(StructureAuth.getUser(), rapidViewId) != null)
    {
      return ImmutableMap.<String, Object>of(RAPID_VIEW_ID, rapidViewId, INSERT_EPICS, insertEpics);
    } else {
      errors.addError(RAPID_VIEW_ID, StructureUtil.getTextInCurrentUserLocale("s.gen.ins.agile.error.no-board-selected"));
      return Collections.emptyMap();
    }
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    Object id = parameters.get(RAPID_VIEW_ID);
    // -1L stands for "no board selected", the same value the default form uses.
    form.put(RAPID_VIEW_ID, id == null ? -1L : id);
    form.put(INSERT_EPICS, parameters.get(INSERT_EPICS));
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    form.put(RAPID_VIEW_ID, -1L);
    // New inserters start with epics included.
    form.put(INSERT_EPICS, Boolean.TRUE);
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    // Summary entries are added only when a board id can be read; the parent's summary entries are
    // added in either case.
    Long rapidViewId = StructureUtil.getSingleParameterLong(parameters, RAPID_VIEW_ID);
    if (rapidViewId != null) {
      String rapidViewName = myGreenHopperIntegration.getRapidViewName(StructureAuth.getUser(), rapidViewId);
      boolean insertEpics = StructureUtil.getSingleParameterBoolean(parameters, INSERT_EPICS);
      summaryParameters.put(RAPID_VIEW_NAME, rapidViewName);
      summaryParameters.put(INSERT_EPICS, insertEpics);
    }
    super.addParametersForSummary(parameters, summaryParameters);
  }

  public boolean isAvailable() {
    // Any RuntimeException from the integration is treated as "not available" instead of being
    // propagated.
    try {
      return myGreenHopperIntegration.supportsRapidViews();
    } catch (RuntimeException ex) {
      return false;
    }
  }

  /**
   * Supplies board-specific messages to the query-based add checks; the board name is cut to 30
   * characters by StringUtils.abbreviate, so a 40-character name shows as its first 27 characters
   * plus "...", with "???" given to nnv as the fallback for a missing name.
   */
  private class AgileActionHandler extends QueryActionHandler {
    private final String myBoard;

    private AgileActionHandler(String board, Query query) {
      super(query, AgileInserter.this.myHelper);
      myBoard = StringUtils.abbreviate(StructureUtil.nnv(board, "???"), 30);
    }

    @Override
    protected String getAddBlockedMessage(StructureGenerator.HandlingContext context) {
      // Add and move refusals include a suggestion about manual adjustment, while the remove
      // refusal below is plain text.
      return GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.inserter.agile.blocked.add");
    }

    @Override
    protected String getMoveBlockedMessage(StructureGenerator.HandlingContext context) {
      return GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.inserter.agile.blocked.move");
    }

    @Override
    protected String getRemoveBlockedMessage(StructureGenerator.HandlingContext context) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.agile.blocked.remove");
    }

    @NotNull
    @Override
    public String getAddOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.agile.option.add", myBoard);
    }

    @NotNull
    @Override
    public String getMoveOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.agile.option.move", myBoard);
    }
  }
}
