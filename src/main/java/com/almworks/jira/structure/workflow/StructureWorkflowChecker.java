/*
 * Both workflow entry points call check(), which reads the issue from the transient variables,
 * chooses the user and runs checkAs as that user under StructureAuth.sudo. checkAs turns the
 * structureType arguments into structure ids through getStructures, loads the latest forest of
 * each and keeps the issue's rows that lie in that forest. It stops at the first row the parsed
 * query accepts. Any StructureException makes the check fail.
 */
package com.almworks.jira.structure.workflow;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.structure.AOBasedStructureIssueIndex;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;

import static com.almworks.jira.structure.workflow.AbstractStructureWorkflowCheckerFactory.stringParam;

/**
 * Workflow validator and condition: the issue must be, in the structure(s) named by the
 * arguments, at a row that matches the S-JQL query. An issue that is in none of them passes only
 * if allowUnstructured. With runAsLead the check is made as the project lead, else as the user.
 */
public class StructureWorkflowChecker implements Validator, Condition {
  private static final Logger log = LoggerFactory.getLogger(StructureWorkflowChecker.class);

  private final StructurePluginHelper myHelper;
  private final StructureQueryParser myQueryParser;
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final AOBasedStructureIssueIndex myIssueIndex;

  public StructureWorkflowChecker(StructurePluginHelper helper, StructureQueryParser queryParser, ForestService forestService,
    RowManager rowManager, AOBasedStructureIssueIndex issueIndex)
  {
    myHelper = helper;
    myQueryParser = queryParser;
    myForestService = forestService;
    myRowManager = rowManager;
    myIssueIndex = issueIndex;
  }

  public void validate(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
    if (!check(transientVars, args)) {
      // The message includes the query string, which is null when no query was configured.
      throw new InvalidInputException(myHelper.getI18n().getText("s.wf.validator.failed", stringParam(args, "queryString")));
    }
  }

  /**
   * The condition runs the same check but returns false instead of throwing.
   */
  public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
    return check(transientVars, args);
  }

  private boolean check(Map transientVars, Map args) {
    Object value = transientVars.get("issue");
    // Without an Issue in the transient variables, the check passes.
    if (!(value instanceof Issue)) return true;
    Issue issue = (Issue) value;
    // The current user is used when runAsLead is not "true" or when the issue has no project.
    ApplicationUser user = "true".equals(stringParam(args, "runAsLead")) && issue.getProjectObject() != null
      ? issue.getProjectObject().getProjectLead() : myHelper.getUser();
    try {
      return StructureAuth.sudo(user, false, () -> checkAs(issue, args));
    } catch (StructureException e) {
      log.warn("cannot check issue " + issue.getKey() + " against structure query " + stringParam(args, "queryString"), e);
      return false;
    }
  }

  private boolean checkAs(Issue issue, Map args) throws StructureException {
    String queryString = stringParam(args, "queryString");
    // A missing or blank query means any row of the issue counts.
    StructureQuery query = queryString == null || queryString.trim().isEmpty() ? null : myQueryParser.parse(queryString);
    boolean found = false;
    LongList structures = getStructures(issue, args);
    for (int i = 0; i < structures.size(); i++) {
      // Each structure is checked against its latest forest.
      Forest forest = myForestService.getForestSource(ForestSpec.structure(structures.get(i))).getLatest().getForest();
      LongArray rows = new LongArray();
      // findRows visits the issue's rows across all forests; only those present in this forest are
      // kept, and returning true keeps the visit going.
      myRowManager.findRows(CoreIdentities.issue(issue.getId()), row -> {
        if (forest.indexOf(row) >= 0) rows.add(row);
        return true;
      });
      for (int r = 0; r < rows.size(); r++) {
        // Found is set by any row in any listed structure, even one the query rejects.
        found = true;
        if (query == null || query.checkRow(rows.get(r), forest)) return true;
      }
    }
    // allowUnstructured only helps an issue with no rows at all. For example, an issue with one
    // row in structure 5 that fails the query has found true and fails even with allowUnstructured
    // "true".
    return !found && "true".equals(stringParam(args, "allowUnstructured"));
  }

  private LongList getStructures(Issue issue, Map args) {
    String type = stringParam(args, "structureType");
    if ("manual".equals(type)) {
      String id = stringParam(args, "structureId");
      // A manual type without an id gives no structures, so the issue counts as unstructured.
      return id == null ? LongList.EMPTY : LongArray.create(Long.parseLong(id.trim()));
    }
    if ("default".equals(type)) {
      long id = myHelper.getConfiguration().getDefaultStructureId(issue.getProjectObject());
      // A default id of zero or less means the project has no default structure, which again
      // leaves the issue unstructured.
      return id > 0 ? LongArray.create(id) : LongList.EMPTY;
    }
    // Any other type, including "containing" and a missing value, checks every structure that
    // holds the issue.
    return myIssueIndex.getStructuresWithIssue(issue.getId());
  }
}
