/*
 * Implements a JQL function that returns the issues selected by a structure and optional SJQL
 * arguments. Each call goes through withFunArgs, which marks the operand as running on the current
 * thread, builds fresh StructureJqlFunctionArgs and runs the work as the given user through
 * StructureAuth.sudo. A nested call for the same operand is refused, which stops cyclic
 * references. getValues parses, validates and evaluates the arguments, maps rows to unique issue
 * ids and records statistics, while sanitiseOperand replaces invalid arguments with sanitized
 * ones. Two dark-feature flags, read at construction, can bypass sanitization or skip evaluation
 * for certain callers.
 */
package com.almworks.jira.structure.query;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.atlassian.fugue.Option;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.plugin.jql.function.ClauseSanitisingJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureJqlFunction extends AbstractJqlFunction implements ClauseSanitisingJqlFunction {
  private static final Logger log = LoggerFactory.getLogger(StructureJqlFunction.class);
  private final StructureManager myStructureManager;
  private final ForestService myForestService;
  private final GenerationManager myGenerationManager;
  private final StructureJqlStatistics myStats;
  private final StructureQueryImpl.Services myServices;
  /**
   * Both flags are read once per instance, so a changed dark feature affects only a newly
   * constructed function.
   */
  private final boolean myBypassSanitization = DarkFeatures.getBoolean("structure.jql.bypassSanitization");
  private final boolean myAgileHack = DarkFeatures.getBoolean("structure.jql.optimize.check.projects");

  // to deal with cyclic references in jql functions
  private final ThreadLocal<Set<FunctionOperand>> myRunning = new ThreadLocal<Set<FunctionOperand>>();

  public StructureJqlFunction(StructureManager structureManager, ForestService service, GenerationManager generationManager,
      RowManager rowManager, StructurePluginHelper helper, StructureStatisticsManager statisticsManager,
      StructureQueryConstraintRegistry constraintRegistry)
  {
    myStructureManager = structureManager;
    myForestService = service;
    myGenerationManager = generationManager;
    myStats = new StructureJqlStatistics(statisticsManager);
    // Statistics are kept out of the services; myStats records them once per getValues evaluation
    // instead.
    myServices = StructureQueryImpl.Services.withoutStatistics(helper, rowManager, constraintRegistry);
  }

  @Override
  public int getMinimumNumberOfExpectedArguments() {
    return 0;
  }

  @Override
  public JiraDataType getDataType() {
    return JiraDataTypes.ISSUE;
  }

  @Override
  public MessageSet validate(final ApplicationUser user, @NotNull final FunctionOperand operand, @NotNull TerminalClause terminalClause) {
    final StructureJqlFunctionArgs args = StructureJqlFunctionArgs.forValidation(myStructureManager, myForestService, myGenerationManager, myServices);
    return StructureAuth.sudo(user, false, (SimpleCallable<MessageSet>) () -> args.parseAndValidate(operand.getArgs()));
  }

  @Override
  public FunctionOperand sanitiseOperand(ApplicationUser searcher, final FunctionOperand operand) {
    if (myBypassSanitization) {
      return operand;
    }
    return withFunArgs(searcher, false, operand, new La<StructureJqlFunctionArgs, FunctionOperand>() {
      @Override
      public FunctionOperand la(StructureJqlFunctionArgs args) {
        if (args.parseAndValidate(operand.getArgs()).hasAnyErrors()) {
          List<String> sanitizedArgs = new ArrayList<String>(2);
          sanitizedArgs.add(args.getStructureSanitized());
          final String sjqlSanitized = args.getSjqlSanitized();
          if (sjqlSanitized != null) {
            sanitizedArgs.add(sjqlSanitized);
          }
          return new FunctionOperand(operand.getName(), sanitizedArgs);
        }
        return operand;
      }
    }).getOrElse(operand);
  }

  @Override
  public List<QueryLiteral> getValues(@NotNull final QueryCreationContext context, @NotNull final FunctionOperand operand,
    @NotNull final TerminalClause terminalClause)
  {
    // When the flag is on and the stack shows one of the listed caller methods, nothing is
    // evaluated and an empty list is returned.
    if (myAgileHack && AgileHackChecker.canSkip()) {
      log.info("query from the Agile board optimization: ignored operand {}", terminalClause);
      return Collections.emptyList();
    }
    final List<QueryLiteral> result = Lists.newArrayList();
    // Several rows can show the same issue, so this set lets each issue id be added only once, in
    // first-seen order.
    final LongOpenHashSet addedIssueIds = new LongOpenHashSet();
    final Option<List<QueryLiteral>> outcome =
      withFunArgs(context.getApplicationUser(), context.isSecurityOverriden(), operand, new La<StructureJqlFunctionArgs, List<QueryLiteral>>() {
      @Override
      public List<QueryLiteral> la(StructureJqlFunctionArgs args) {
        boolean valid = !args.parseAndValidate(operand.getArgs()).hasAnyErrors();
        if (valid) {
          LongIterator rows = args.eval();
          QueryContext ctx = args.getUsedQueryContext();
          // With no query context, no rows are resolved and the result stays empty.
          if (ctx != null)
            ctx.resolveRowIdsToIssues(rows, false, new LongLongProcedure() {
              @Override
              public void invoke(long rowId, long issueId) {
                if (addedIssueIds.include(issueId)) {
                  result.add(new QueryLiteral(operand, issueId));
                }
              }
            });
        }
        // Recorded for valid and invalid arguments alike.
        myStats.record(args, valid);
        return result;
      }
    });
    // A cycle leaves the result empty, so an empty list follows the warning.
    if (!outcome.isDefined()) {
      log.warn("Error: {" + operand.getDisplayString() + "} has cyclic reference to itself; returning empty result.");
    }
    return result;
  }

  /**
   * Returns none when the operand is already running on this thread, and otherwise wraps the
   * action's result in some. Removal in finally means an exception from the action does not block
   * later calls; the per-thread set itself stays attached to the thread.
   */
  private <T> Option<T> withFunArgs(ApplicationUser user, boolean overrideSecurity, FunctionOperand operand,
    La<StructureJqlFunctionArgs, T> action)
  {
    Set<FunctionOperand> ops = myRunning.get();
    if (ops != null && ops.contains(operand)) {
      return Option.none();
    }
    (ops == null ? (ops = new HashSet<FunctionOperand>()) : ops).add(operand);
    myRunning.set(ops);
    try {
      StructureJqlFunctionArgs args = createArgs(user, overrideSecurity);
      return Option.some(StructureAuth.sudo(user, overrideSecurity, (SimpleCallable<T>) () -> action.la(args)));
    } finally {
      myRunning.get().remove(operand);
    }
  }

  /**
   * The args are created as the same user and with the same security override as the evaluation
   * that follows.
   */
  private StructureJqlFunctionArgs createArgs(final ApplicationUser user, final boolean overrideSecurity) {
    return StructureAuth.sudo(user, overrideSecurity, new SimpleCallable<StructureJqlFunctionArgs>() {
      @Override
      public StructureJqlFunctionArgs call() throws RuntimeException {
        return StructureJqlFunctionArgs.forExecution(myStructureManager, myForestService, myGenerationManager, myServices);
      }
    });
  }

  /**
   * Decides from the current call stack whether getValues was reached from one of three listed
   * caller methods, in which case getValues returns nothing.
   */
  private static class AgileHackChecker {
    private static final String[] GET_PROJECT_CONTEXT_IDS_FOR_QUERY = { "com.atlassian.greenhopper.service.query.QueryToProjectMapper", "getProjectContextIdsForQuery"};
    private static final String[] POSSIBLE_VALUES_FOR_CLAUSE = { "com.atlassian.jira.plugins.issue.create.rest.ContextResolutionHelper", "possibleValuesForClause"};
    private static final String[] GET_PROJECT_BOARDS = { "com.atlassian.greenhopper.web.sidebar.ProjectBoardsHelper", "getProjectBoards"};
    private static final String DO_FILTER = "doFilter";
    private static final String PACKAGE_TILL_SKIP = "com.atlassian.query.clause.TerminalClauseImpl";

    public static boolean canSkip() {
      return isProjectsCollecting();
    }

    /**
     * Frames run from the innermost call outward. The scan starts at the first TerminalClauseImpl
     * frame, or at the top when there is none. It returns true at a listed caller frame and false
     * at the first doFilter frame, so frames beyond that point are never examined.
     */
    private static boolean isProjectsCollecting() {
      final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      int i = 0;
      boolean isTerminalClauseReached = false;
      for (final int size = stackTrace.length; i < size; i++) {
        if (PACKAGE_TILL_SKIP.equals(stackTrace[i].getClassName())) {
          isTerminalClauseReached = true;
          break;
        }
      }
      if (!isTerminalClauseReached) {
        i = 0;
      }
      for (final int size = stackTrace.length; i < size; i++) {
        final StackTraceElement element = stackTrace[i];
        if (checkEq(element, POSSIBLE_VALUES_FOR_CLAUSE) ||
          checkEq(element, GET_PROJECT_CONTEXT_IDS_FOR_QUERY) ||
          checkEq(element, GET_PROJECT_BOARDS)) {
          return true;
        }
        if (DO_FILTER.equals(element.getMethodName())) {
          return false;
        }
      }
      return false;
    }

    /**
     * Matches a frame by exact method name and fully qualified class name; element 0 holds the
     * class and element 1 the method.
     */
    private static boolean checkEq(final StackTraceElement element, final String[] classAndMethod) {
      return classAndMethod[1].equals(element.getMethodName()) &&
        classAndMethod[0].equals(element.getClassName());
    }
  }
}
