/*
 * Counts how active workflows use the Structure checker and reports the totals as named numbers.
 * startComponent registers this object as a source with the statistics manager. Each getStatistics
 * call then walks every transition of every active workflow, picks out validators and conditions
 * whose "class.name" argument names StructureWorkflowChecker, and tallies their arguments in a
 * fresh Stats object. Nested condition groups are searched recursively, and the configured query
 * is parsed to see whether it uses JQL inside a composition. Nothing is kept between calls.
 */
package com.almworks.jira.structure.workflow;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.statistics.StatisticSource;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.La2;
import com.almworks.jira.structure.query.SjqlParser;
import com.almworks.jira.structure.query.StructureQueryConstraintRegistry;
import com.almworks.jira.structure.query.StructureQueryImpl;
import com.almworks.jira.structure.query.model.Composition;
import com.almworks.jira.structure.query.model.UnaryRelation;
import com.almworks.jira.structure.query.model.UnaryRelationMatcher;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.google.common.collect.Maps;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureWorkflowStatisticsSource extends LifecycleAwareComponent implements StatisticSource {
  private final static Logger log = LoggerFactory.getLogger(StructureWorkflowStatisticsSource.class);

  private final WorkflowManager myWorkflowManager;
  private final StructureStatisticsManager myStatisticsManager;
  /**
   * Built once in the constructor and reused for every query parse in processArgs.
   */
  private final StructureQueryImpl.Services myQueryServices;
  /**
   * Both arguments are unboxed, so both must be non-null.
   */
  public final static La2<Boolean, Boolean, Boolean> OR = new La2<Boolean, Boolean, Boolean>() {
    @Override
    public Boolean la(Boolean b1, Boolean b2) {
      return b1 || b2;
    }
  };
  public final static La<UnaryRelation, Boolean> FALSE = La.constantFalse();
  /**
   * Compared with each descriptor's "class.name" argument to recognise Structure checkers.
   */
  public final String myCheckerClassName;

  public StructureWorkflowStatisticsSource(WorkflowManager workflowManager, StructurePluginHelper helper,
    RowManager rowManager, StructureStatisticsManager statisticsManager, StructureQueryConstraintRegistry constraintRegistry)
  {
    myWorkflowManager = workflowManager;
    myStatisticsManager = statisticsManager;
    myQueryServices = StructureQueryImpl.Services.withoutStatistics(helper, rowManager, constraintRegistry);
    myCheckerClassName = StructureWorkflowChecker.class.getName();
  }

  protected void startComponent() {
    myStatisticsManager.addStatisticSource(this);
  }

  @Override
  public Map<String, Double> getStatistics() {
    // The counters are fresh on each call, so the totals cover only the workflows active at that
    // moment.
    Stats stats = new Stats();
    Collection<JiraWorkflow> wfs;
    try {
      wfs = myWorkflowManager.getActiveWorkflows();
    } catch (Exception e) {
      log.warn("could not retrieve the list of active workflows", e);
      return Collections.emptyMap();
    }
    // Each transition is checked for both validators and conditions, so one transition can add to
    // both counts.
    for (JiraWorkflow wf: wfs) {
      if (wf == null) continue;
      for (ActionDescriptor transition : wf.getAllActions()) {
        processValidators(stats, transition);
        processConditions(stats, transition);
      }
    }
    return stats.get();
  }

  /**
   * Entries that are not a ValidatorDescriptor, or that name another class, are skipped; each
   * match is counted once and its arguments are tallied.
   */
  private void processValidators(Stats stats, ActionDescriptor transition) {
    for (Object validator : transition.getValidators()) {
      if (!(validator instanceof ValidatorDescriptor)) continue;
      Map args = ((ValidatorDescriptor) validator).getArgs();
      String className = AbstractStructureWorkflowCheckerFactory.stringParam(args, "class.name");
      if (!myCheckerClassName.equals(className)) continue;
      stats.validator++;
      processArgs(args, stats);
    }
  }

  /**
   * A transition with no restriction, or with no conditions descriptor, adds nothing.
   */
  private void processConditions(Stats stats, ActionDescriptor transition) {
    RestrictionDescriptor restriction = transition.getRestriction();
    if (restriction == null) return;
    ConditionsDescriptor conditionsDesc = restriction.getConditionsDescriptor();
    if (conditionsDesc != null) {
      processConditions(conditionsDesc, stats);
    }
  }

  /**
   * Recurses into nested ConditionsDescriptor entries, so a checker is counted at any depth of
   * nesting.
   */
  private void processConditions(ConditionsDescriptor conditionsDesc, Stats stats) {
    for (Object item : conditionsDesc.getConditions()) {
      if (item instanceof ConditionsDescriptor) {
        processConditions((ConditionsDescriptor) item, stats);
        continue;
      }
      if (!(item instanceof ConditionDescriptor)) continue;
      Map args = ((ConditionDescriptor) item).getArgs();
      String className = AbstractStructureWorkflowCheckerFactory.stringParam(args,
        "class.name");
      if (!myCheckerClassName.equals(className)) continue;
      stats.condition++;
      processArgs(args, stats);
    }
  }

  /**
   * Runs once per matching validator or condition, so the allow/block pair and the lead/user pair
   * each add up to validator plus condition; for example, 2 validators and 1 condition give
   * unstructuredAllow + unstructuredBlock = 3. The three structure-type counts can add up to less,
   * because any other structureType value is not counted.
   */
  private void processArgs(Map args, Stats stats) {
    String structureType = AbstractStructureWorkflowCheckerFactory.stringParam(args,
      "structureType");
    if ("containing".equals(structureType)) {
      stats.structureContaining++;
    } else if ("default".equals(structureType)) {
      stats.structureDefault++;
    } else if ("manual".equals(structureType)) {
      stats.structureManual++;
    }
    if (hasJqlInComposition(args, myQueryServices)) {
      stats.hasJqlInCmp++;
    }
    // Only the exact string "true" counts as allow; any other value counts as block.
    boolean allowUnstructured = "true".equals(AbstractStructureWorkflowCheckerFactory.stringParam(args,
      "allowUnstructured"));
    if (allowUnstructured) {
      stats.unstructuredAllow++;
    } else {
      stats.unstructuredBlock++;
    }
    // The same rule applies: only "true" counts as lead, and anything else counts as user.
    boolean runAsLead = "true".equals(AbstractStructureWorkflowCheckerFactory
      .stringParam(args, "runAsLead"));
    if (runAsLead) {
      stats.runAsLead++;
    } else {
      stats.runAsUser++;
    }
  }

  // true if the query has a composition whose right-hand side contains a JQL relation
  public static boolean hasJqlInComposition(Map args, StructureQueryImpl.Services queryServices) {
    // A query that fails to parse with a StructureException is reported as having no JQL in a
    // composition.
    String queryString = AbstractStructureWorkflowCheckerFactory.stringParam(args,
      "queryString");
    StructureQueryImpl query;
    try {
      query = new SjqlParser(queryString, queryServices).query();
    } catch (StructureException e) {
      return false;
    }
    // Looks only at the composition's getUnary() side: a JQL relation there gives true, a
    // constraint gives false, and a nested composition, complement, union or intersection is given
    // false with OR.
    La2<UnaryRelationMatcher.MatchStep<Boolean>, Composition,Boolean> onComp
      = new La2<UnaryRelationMatcher.MatchStep<Boolean>, Composition, Boolean>() {
      @Override
      public Boolean la(UnaryRelationMatcher.MatchStep<Boolean> step, Composition composition) {
        return UnaryRelationMatcher.when(composition.getUnary())
          .jumpToJql(FALSE)
          .jql(true)
          .constraint(false)
          .composition(false, OR)
          .complement(false, OR)
          .union(false, OR)
          .intersection(false, OR);
      }
    };
    // At the top level, a composition goes to onComp, while complement, union and intersection are
    // given false with OR, and jumpToComposition receives FALSE.
    return UnaryRelationMatcher.when(query.getRelation())
      .jumpToComposition(FALSE)
      .composition(onComp)
      .complement(false, OR)
      .union(false, OR)
      .intersection(false, OR);
  }

  /**
   * The counters are doubles because the reported map holds Double values.
   */
  private static class Stats {
    private double validator;
    private double condition;
    private double structureDefault;
    private double structureManual;
    private double structureContaining;
    private double hasJqlInCmp;
    private double unstructuredAllow;
    private double unstructuredBlock;
    private double runAsLead;
    private double runAsUser;

    /**
     * Builds a new map on every call with all ten keys present, set to zero where nothing was
     * counted.
     */
    public Map<String, Double> get() {
      Map<String, Double> map = Maps.newHashMap();
      map.put("wf.installed.validators", validator);
      map.put("wf.installed.conditions", condition);
      map.put("wf.installed.structureType.default", structureDefault);
      map.put("wf.installed.structureType.manual", structureManual);
      map.put("wf.installed.structureType.containing", structureContaining);
      map.put("wf.installed.hasJqlInComposition", hasJqlInCmp);
      map.put("wf.installed.unstructured.allow", unstructuredAllow);
      map.put("wf.installed.unstructured.block", unstructuredBlock);
      map.put("wf.installed.runAs.lead", runAsLead);
      map.put("wf.installed.runAs.user", runAsUser);
      return map;
    }
  }

}
