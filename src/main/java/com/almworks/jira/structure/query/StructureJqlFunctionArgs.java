/*
 * Turns the argument list of the Structure JQL function into a structure id, an SJQL query and a
 * query type, collects validation messages about them, and later evaluates that query against the
 * structure's latest forest. parseAndValidate must run first, because it fills the cached fields
 * that the getters and eval read. A single argument is tried as a structure id or name first, and
 * it is read as SJQL only when that lookup reports errors. Structure and SJQL messages are
 * gathered in separate sets and merged at the end, so the errors of the chosen reading come first.
 * The two factory methods differ only in the flag passed on to query validation.
 */
package com.almworks.jira.structure.query;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.query.model.UnaryRelation;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.ListOrderedMessageSetImpl;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Things to both validate arguments of a StructureJQLFunction and extract the relevant information.
 */
public class StructureJqlFunctionArgs {
  private static final Logger log = LoggerFactory.getLogger(StructureJqlFunctionArgs.class);

  private final StructureManager myStructureManager;
  private final ForestService myForestService;
  private final GenerationManager myGenerationManager;
  private final StructurePluginHelper myHelper;
  private final StructureQueryImpl.Services myServices;

  /**
   * Passed to query validation in parseAndValidateSjql; it is the only difference between
   * forExecution and forValidation instances.
   */
  private final boolean myForExecution;

  /* cached results */
  private long myStructure;
  private StructureQueryImpl myQuery;
  private QueryType myQueryType;
  /**
   * Set only when SJQL parsing throws with a SjqlParser.Problem cause; no later call clears it, so
   * it stays null until a parse problem occurs.
   */
  private String mySjqlParseProblemKey;

  private StructureJqlFunctionArgs(StructureManager structureManager, ForestService forestService, GenerationManager generationManager, StructureQueryImpl.Services services, boolean forExecution) {
    myStructureManager = structureManager;
    myForestService = forestService;
    myGenerationManager = generationManager;
    myHelper = services.helper;
    myServices = services;
    myForExecution = forExecution;
  }

  public static StructureJqlFunctionArgs forExecution(StructureManager structureManager, ForestService forestService, GenerationManager generationManager, StructureQueryImpl.Services services) {
    return new StructureJqlFunctionArgs(structureManager, forestService, generationManager, services, true);
  }

  public static StructureJqlFunctionArgs forValidation(StructureManager structureManager, ForestService forestService, GenerationManager generationManager, StructureQueryImpl.Services services) {
    return new StructureJqlFunctionArgs(structureManager, forestService, generationManager, services, false);
  }

  /**
   * Returns the access error alone if the current user cannot use Structure, otherwise the merged
   * argument messages; the cached fields are filled in either case. For example, one argument
   * naming exactly one visible structure leaves both sets empty and yields type ARGS_1_STRUCTURE
   * with the match-all default query.
   */
  public MessageSet parseAndValidate(List<String> args) {
    MessageSet result = new MessageSetImpl();
    MessageSet sjqlErrors = new ListOrderedMessageSetImpl();
    MessageSet structureErrors = new ListOrderedMessageSetImpl();

    // This error goes into result, and once result has errors the argument messages are dropped at
    // the end.
    checkStructureAccessible(result);
    long structure;
    StructureQueryImpl query;
    QueryType queryType;

    switch (args.size()) {
    case 0:
      structure = getDefaultStructure(sjqlErrors);
      query = getDefaultQuery();
      queryType = QueryType.ARGS_0;
      break;

    case 1:
      String arg = args.get(0);
      // useWarnings is true, so a structure whose automation is stopped produces only a warning
      // and does not trigger the SJQL fallback below.
      structure = getStructure(arg, structureErrors, true);
      query = getDefaultQuery();
      queryType = QueryType.ARGS_1_STRUCTURE;

      // Errors mean the argument is not a single accessible structure, so it is tried as SJQL.
      if (structureErrors.hasAnyErrors()) {
        StructureQueryImpl maybeQuery = parseAndValidateSjql(arg, sjqlErrors);
        // structure > 0 here means an id the user cannot view, or a name that only the privileged
        // lookup found; the structure reading and its errors are kept, and the SJQL errors get
        // appended after them at the merge.
        if (sjqlErrors.hasAnyErrors() && structure > 0) {
          // not valid SJQL, but an existing structure is named: treat the argument as a structure
          break;
        }
        // If the SJQL is valid, sjqlErrors has no errors, so the merge below is skipped and the
        // structure lookup errors are discarded.
        structure = getDefaultStructure(sjqlErrors);
        query = maybeQuery;
        queryType = QueryType.ARGS_1_SJQL;
      } else if (structureErrors.hasAnyWarnings()) {
        // The stopped-automation warning is still reported as an error, but only after the SJQL
        // fallback was skipped; structureErrors is emptied so the warning is not merged in twice.
        structureErrors.getWarningMessages().forEach(sjqlErrors::addErrorMessage);
        structureErrors = new ListOrderedMessageSetImpl();
      }
      break;

    case 2:
      // With two arguments the first must be a structure, so a stopped automation is an error
      // right away.
      structure = getStructure(args.get(0), sjqlErrors, false);
      query = parseAndValidateSjql(args.get(1), sjqlErrors);
      queryType = QueryType.ARGS_2;
      break;

    default:
      // More than two arguments: the structure stays -1 and the type stays null, which statistics
      // and getType callers see as no type.
      addError(sjqlErrors, "s.jql.error.bad-number-of-arguments");
      structure = -1;
      query = getDefaultQuery();
      queryType = null;
    }

    // Structure errors are kept only when the SJQL side also failed, and then they come first in
    // the merged set.
    if (sjqlErrors.hasAnyErrors()) {
      structureErrors.addMessageSet(sjqlErrors);
      sjqlErrors = structureErrors;
    }

    if (!result.hasAnyErrors()) {
      result = sjqlErrors;
    }

    // Stored even when errors were reported, so eval and the getters can still be used after a
    // failed validation.
    myStructure = structure;
    myQuery = query;
    myQueryType = queryType;
    // when the function is used within query
    // - without arguments, it should return everything present in the default structure
    // - with one argument, this argument is either a structure id or an SJQL query
    // - with two arguments, first argument is the structure id and second argument is the SJQL query

    return result;
  }

  /**
   * A query over UnaryRelation.ALL, used when no SJQL is given and as the result of a failed
   * parse.
   */
  private StructureQueryImpl getDefaultQuery() {
    return new StructureQueryImpl(UnaryRelation.ALL, null, myServices);
  }

  private MessageSet addError(MessageSet mset, String key, Object... params) {
    mset.addErrorMessage(myHelper.getI18n().getText(key, params));
    return mset;
  }

  private void checkStructureAccessible(MessageSet msgs) {
    if (!StructureAuth.isSecurityOverridden() && !myHelper.isStructureAvailableToCurrentUser()) {
      addError(msgs, "s.jql.error.structure-unavailable");
    }
  }

  /**
   * The id is returned even when the structure is not accessible; only an error is added.
   */
  private long getDefaultStructure(MessageSet msgs) {
    long defaultStructure = myHelper.getConfiguration().getDefaultStructureId(null);
    if (!structureAccessible(defaultStructure)) {
      addError(msgs, "s.jql.error.no-default-structure");
    }
    return defaultStructure;
  }

  /**
   * A positive number is treated as an id; any other text is looked up by name. For an unknown
   * name, a lookup without permissions may still return a hidden structure's id while the
   * unknown-structure error stays in msgs.
   */
  private long getStructure(String structure, MessageSet msgs, boolean useWarnings) {
    structure = StructureUtil.nn(structure);

    long id = StructureUtil.lv(structure.trim(), 0);
    if (id > 0) {
      if (!structureAccessible(id)) {
        addError(msgs, "s.jql.error.bad-structure-id", String.valueOf(id));
      } else if (automationStopped(id)) {
        reportAutomationStopped(msgs, id, useWarnings);
      }
    } else {
      // The id branch parses the trimmed text, but the name is looked up untrimmed.
      List<Structure> matches = myStructureManager.getStructuresByName(structure, PermissionLevel.VIEW);
      if (matches.size() == 1) {
        id = StructureUtil.nnl(matches.get(0).getId());
        if (automationStopped(id)) {
          reportAutomationStopped(msgs, id, useWarnings);
        }
      } else if (matches.size() > 1) {
        addError(msgs, "s.jql.error.too-many-structures", structure);
      } else {
        addError(msgs, "s.jql.error.unknown-structure", structure);
        // When security is already overridden, the lookup at the top already ignored permissions,
        // so repeating it would add nothing.
        if (!StructureAuth.isSecurityOverridden()) {
          String structureF = structure;
          matches = StructureAuth.sudo(new SimpleCallable<List<Structure>>() {
            @Override
            public List<Structure> call() {
              return myStructureManager.getStructuresByName(structureF, (PermissionLevel) null);
            }
          });
          if (matches.size() > 0) {
            id = StructureUtil.nnl(matches.get(0).getId());
          }
        }
      }
    }
    return id;
  }

  private boolean structureAccessible(long sid) {
    return myStructureManager.isAccessible(sid, PermissionLevel.VIEW);
  }

  private boolean automationStopped(long sid) {
    // Uses an unsecured spec, so the blocked check does not depend on the current user's
    // permissions.
    return myGenerationManager.isBlocked(ForestSpec.unsecuredStructure(sid));
  }

  private void reportAutomationStopped(MessageSet msgs, long sid, boolean warning) {
    // The name stays empty if the structure cannot be read, because the StructureException is
    // ignored.
    String name = "";
    try {
      name = myStructureManager.getStructure(sid, PermissionLevel.VIEW).getName();
    } catch (StructureException e) {
    }
    String message = myHelper.getI18n().getText("s.jql.error.automation-stopped", name, String.valueOf(sid));
    if (warning) {
      msgs.addWarningMessage(message);
    } else {
      msgs.addErrorMessage(message);
    }
  }

  /**
   * Always returns a query: on a parse or validation exception the localized message goes into
   * mset, the problem key is recorded, and the match-all default is returned. validate can also
   * add errors to mset without throwing.
   */
  private StructureQueryImpl parseAndValidateSjql(String sjql, MessageSet mset) {
    try {
      sjql = StructureUtil.nnv(sjql, "[]");

      StructureQueryImpl query = new SjqlParser(sjql, myServices).query();
      query.validate(StructureAuth.getUser(), mset, myForExecution);
      return query;
    } catch (StructureException e) {
      mset.addErrorMessage(e.getLocalizedMessage());
      recordSjqlParseProblemKey(e.getCause());
      return getDefaultQuery();
    }
  }

  private void recordSjqlParseProblemKey(Throwable cause) {
    if (cause instanceof SjqlParser.Problem) {
      mySjqlParseProblemKey = ((SjqlParser.Problem) cause).getProblemKey();
    }
  }

  public long getStructure() {
    return myStructure;
  }

  public String getStructureSanitized() {
    // Only the numeric id as text, never a user-typed name.
    return String.valueOf(myStructure);
  }

  @Nullable
  public StructureQueryImpl getStructureQuery() {
    return myQuery;
  }

  @Nullable
  public String getSjqlSanitized() {
    return myQuery == null ? null : myQuery.getSanitizedQueryString();
  }

  @Nullable
  public String getSjqlParseProblemKey() {
    return mySjqlParseProblemKey;
  }

  @Nullable
  public QueryType getType() {
    return myQueryType;
  }

  /**
   * hasSjql is true exactly for the shapes whose query came from an argument; statistics use it to
   * decide on per-user counts.
   */
  public enum QueryType {
    ARGS_0(false), ARGS_1_SJQL(true), ARGS_1_STRUCTURE(false), ARGS_2(true);

    private final boolean myHasSjql;

    QueryType(boolean hasSjql) {
      myHasSjql = hasSjql;
    }

    public boolean hasSjql() {
      return myHasSjql;
    }
  }

  /**
   * Runs the query against the latest forest of the structure.
   *
   * @return the matching results, or an empty iterator if the forest cannot be loaded or there is no query
   */
  public LongIterator eval() {
    // Any StructureException while loading the latest forest is logged as a warning and gives an
    // empty result, so callers get no exception.
    final Forest forest;

    try {
      forest = myForestService.getForestSource(ForestSpec.structure(myStructure)).getLatest().getForest();
    } catch (StructureException e) {
      log.warn("Cannot run Structure query {" + myQuery + "} on structure " + myStructure + ": " + e.getLocalizedMessage());
      return LongIterator.EMPTY;
    }

    if (myQuery != null) {
      if (log.isTraceEnabled()) {
        log.trace("Running Structure query {" + myQuery + "} for structure #" + myStructure + "\n" + Util.getForestDotsString(forest));
      }
      // Applied on every eval call, right before the unbuffered run over the loaded forest.
      myQuery.setBackwardsCompatibilityPatch();
      return myQuery.executeUnbuffered(forest);
    }
    return LongIterator.EMPTY;
  }

  public QueryContext getUsedQueryContext() {
    // Null when no query is cached, for example before parseAndValidate has run.
    return myQuery == null ? null : myQuery.getLastQueryContext();
  }
}
