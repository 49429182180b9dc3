/*
 * Checks a structure query and records localized errors and warnings in a MessageSet supplied by
 * the caller. validate runs four passes in a fixed order. The first ORs together the JQL found in
 * the relation tree and validates it. The second resolves the issue ids and keys listed in the
 * query, then checks that the searcher can see them and that their projects are enabled. The third
 * looks up each named constraint and has it validate its arguments. The fourth walks the saved
 * filters reachable from the JQL looking for cycles. The issue resolutions and unfound issues
 * gathered during validation are then handed by sanitizeQueryString to SjqlSanitizer.
 */
package com.almworks.jira.structure.query;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjListMap;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.La2;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.query.model.UnaryRelation;
import com.almworks.jira.structure.query.model.UnaryRelationMatcher;
import com.almworks.jira.structure.util.DelegatingSingleElementSet;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.issue.search.searchers.util.RecursiveClauseVisitor;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContextImpl;
import com.atlassian.jira.jql.resolver.SavedFilterResolver;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.collect.CollectionUtil;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.Operand;
import com.google.common.base.Joiner;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureQueryValidator {
  private static final Logger log = LoggerFactory.getLogger(StructureQueryValidator.class);
  private final StructureQueryImpl myQuery;
  private final MessageSet myMset;
  private final ApplicationUser mySearcher;
  private final StructurePluginHelper myHelper;
  private final I18nHelper myI18n;
  private final boolean myForExecution;
  private final UnaryRelation myRelation;
  /**
   * Maps each issue text exactly as written in the query (a number or a key) to its resolved issue
   * id; filled by resolveAllIssues and read by the sanitizer.
   */
  private final Map<String, Long> myIssueResolutions = Maps.newHashMap();
  /**
   * Issue texts that did not resolve or that the searcher cannot see; both cases end up here, so
   * they are reported alike.
   */
  private final Set<String> myNotFoundIssues = Sets.newHashSet();
  /**
   * Below this count, filterVisible checks each issue's permission separately; otherwise it runs
   * one search. With the default of 0 the size is never below it, so the search path is taken
   * unless the dark feature sets a positive value.
   */
  private final int myUseMatchIssuesThreshold = DarkFeatures.getInteger("structure.jql.validator.matchIssuesThreshold", 0);

  private boolean myValidated;

  public StructureQueryValidator(StructureQueryImpl query, MessageSet mset, ApplicationUser searcher, StructurePluginHelper helper, boolean forExecution) {
    myQuery = query;
    myRelation = query.getRelation();
    myMset = mset;
    mySearcher = searcher;
    myHelper = helper;
    myI18n = helper.getI18n(searcher);
    myForExecution = forExecution;
  }

  /**
   * No pass stops the later ones; each appends to the same message set, so one call can report
   * JQL, issue, constraint and cycle problems together.
   */
  public void validate() {
    validateInnerJql();
    validateReferencedIssues();
    validateConstraints();
    detectCircularFilterReference();
    myValidated = true;
  }

  public boolean isValid() {
    if (!myValidated)
      validate();
    // Only errors make the query invalid; warnings such as a failed visibility search or a
    // constraint warning do not.
    return !myMset.hasAnyErrors();
  }

  @NotNull
  public String sanitizeQueryString() {
    final String sjql = myQuery.toString();
    if (!myValidated)
      validate();
    final StringBuilder sanitized = new StringBuilder();
    // The sanitizer depends on the resolutions and unfound issues filled during validation, which
    // is why validate is forced first.
    SjqlSanitizer sanitizer = new SjqlSanitizer(sjql, myIssueResolutions, myNotFoundIssues,
      myQuery.getServices(), mySearcher);
    for (String part : Util.iterableOnce(sanitizer))
      sanitized.append(part);
    return sanitized.toString();
  }

  private void validateInnerJql() {
    final Query combinedJql = getCombinedJql(myRelation);
    if (combinedJql != null) {
      MessageSet messageSet = myHelper.validateQuery(mySearcher, combinedJql);
      myMset.addMessageSet(messageSet);
    }
  }

  /**
   * Folds two queries with OR, treating null as "no JQL": null and q gives q, acc and null gives
   * acc, otherwise acc's where clause OR q's where clause.
   */
  private static final La2<Query, Query, Query> or = new La2<Query, Query, Query>() {
    @Override
    public Query la(Query acc, Query q) {
      return acc == null ? q : q == null ? acc : JqlQueryBuilder.newClauseBuilder(acc).or().addClause(q.getWhereClause()).buildQuery();
    }
  };

  @Nullable
  private static Query getCombinedJql(UnaryRelation rel) {
    final Query none = null;
    if (rel == null)
      return none;
    // JQL leaves yield their own query, while empty, issue-list and constraint leaves yield
    // nothing. Composite nodes fold their children with or, starting from null. For a union of JQL
    // A with an issue list, the result is just A.
    return UnaryRelationMatcher.when(rel).
      empty(none).
      issueList(none).
      jql(new UnaryRelationMatcher.CaseJql<Query>() {
        public Query then(Query query) {
          return query;
        }
      }).
      constraint(none).
      composition(none, or).
      complement(none, or).
      union(none, or).
      intersection(none, or);
  }

  private void validateReferencedIssues() {
    final IssueManager issueManager = myHelper.getIssueManager();
    Iterator<String> idsAndKeys = getReferencedIssues(myRelation);
    final LongObjListMap<Set<String>> idToPresentations = new LongObjListMap<Set<String>>();
    // A null set switches off the project check when the structure is enabled for every project.
    final Set<Project> projects = myHelper.getConfiguration().isEnabledForAllProjects() ? null : new HashSet<Project>();
    resolveAllIssues(issueManager, idsAndKeys, idToPresentations, projects);
    // If the visibility search failed, a warning was already added, so no not-found or project
    // errors are reported from incomplete data.
    if (!filterVisible(idToPresentations))
      return;
    if (myNotFoundIssues.size() == 1)
      addError("s.jql.error.issue-not-found", CollectionUtil.first(myNotFoundIssues));
    else if (myNotFoundIssues.size() > 1)
      addError("s.jql.error.issues-not-found", Joiner.on(", ").join(myNotFoundIssues));
    if (projects != null) {
      // What remains are projects of referenced issues that are not currently enabled; they
      // include issues the visibility check later marked as not found.
      projects.removeAll(myHelper.getConfiguration().getCurrentlyEnabledProjects());
      if (projects.size() == 1) {
        Project project = CollectionUtil.first(projects);
        addError("s.jql.error.issue-bad-project", project.getKey());
      } else if (projects.size() > 1) {
        addError("s.jql.error.issue-bad-projects", Joiner.on(", ").join(JiraFunc.PROJECT_KEY.arrayList(projects)));
      }
    }
  }

  private static final La2<Iterator<String>, Iterator<String>, Iterator<String>> cat = new La2<Iterator<String>, Iterator<String>, Iterator<String>>() {
    @Override
    public Iterator<String> la(Iterator<String> acc, Iterator<String> it) {
      return Iterators.concat(acc, it);
    }
  };

  /**
   * Collects the texts of every issue-list leaf in the tree, ids as decimal strings first and then
   * keys within each leaf; other leaf kinds contribute nothing.
   */
  private static Iterator<String> getReferencedIssues(UnaryRelation relation) {
    final Iterator<String> empty = Collections.emptyIterator();
    return UnaryRelationMatcher.when(relation).
      empty(empty).
      issueList(new UnaryRelationMatcher.CaseIssueList<Iterator<String>>() {
        public Iterator<String> then(@NotNull LongList issueIds, @NotNull List<String> issueKeys) {
          final List<String> issues = Lists.newArrayList();
          for (LongIterator issueId : issueIds)
            issues.add(String.valueOf(issueId.value()));
          issues.addAll(issueKeys);
          return issues.iterator();
        }
      }).
      jql(empty).
      constraint(empty).
      composition(empty, cat).
      complement(empty, cat).
      union(empty, cat).
      intersection(empty, cat);
  }

  private void resolveAllIssues(IssueManager issueManager, Iterator<String> idsAndKeys, WritableLongObjMap<Set<String>> idToPresentation, @Nullable Set<Project> projects) {
    for (String issue : Util.iterableOnce(idsAndKeys)) {
      // -1 is the fallback for text that does not give a number, which sends keys down the
      // key-lookup branch.
      long id = StructureUtil.lv(issue, -1L);
      Issue issueObj = null;
      if (id < 0) {
        // Tries each key variant in turn and stops at the first that finds an issue.
        for (final String key : SjqlLexer.issueKeyVariants(issue)) {
          issueObj = issueManager.getIssueObject(key);
          if (issueObj != null) {
            id = issueObj.getId();
            break;
          }
        }
      } else {
        issueObj = issueManager.getIssueObject(id);
      }
      // A positive numeric id counts as resolved here even when no issue object was found;
      // filterVisible decides later whether it exists and is visible. A text such as "0" gives id
      // 0 and is marked not found.
      if (id > 0) {
        put(idToPresentation, id, issue);
        myIssueResolutions.put(issue, id);
      } else
        myNotFoundIssues.add(issue);
      if (projects != null && issueObj != null) {
        Project project = issueObj.getProjectObject();
        if (project != null)
          projects.add(project);
      }
    }
  }

  /**
   * Several texts can name the same id, e.g. "10001" and its key, so each id keeps a set of its
   * presentations; the set is created already holding the first one.
   */
  private static void put(WritableLongObjMap<Set<String>> presentationsMap, long id, String presentation) {
    Set<String> presentations = presentationsMap.get(id);
    if (presentations == null) {
      presentations = DelegatingSingleElementSet.create(presentation);
      presentationsMap.put(id, presentations);
    }
    presentations.add(presentation);
  }

  /**
   * Returns false only when the search fails; every inaccessible issue adds all of its texts to
   * myNotFoundIssues.
   */
  private boolean filterVisible(final LongObjMap<Set<String>> idToPresentation) {
    if (idToPresentation.size() < myUseMatchIssuesThreshold) {
      for (LongObjIterator<Set<String>> issue : idToPresentation) {
        Issue issueObj = myHelper.getIssueManager().getIssueObject(issue.left());
        // A missing issue and one without browse permission are treated the same, so the error
        // does not reveal which it was.
        if (issueObj == null || !myHelper.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issueObj, mySearcher))
          myNotFoundIssues.addAll(issue.right());
      }
    } else {
      try {
        // The collector receives the ids reported back by the search; every text written for such
        // an id is marked not found.
        myHelper.matchIssuesSorted(idToPresentation.keySet().toArray(), null, false, mySearcher, false, new AbstractLongCollector() {
          @Override
          public void add(long inaccesibleId) {
            myNotFoundIssues.addAll(idToPresentation.get(inaccesibleId));
          }
        });
      } catch (SearchException e) {
        log.warn("Cannot validate Structure query {" + myQuery + "}", e);
        addWarning("s.jql.warn.search-exception", e.getLocalizedMessage());
        return false;
      }
    }
    return true;
  }

  private void validateConstraints() {
    final Void woid = null;
    // Ignores the children's results, so the traversal exists only to reach every constraint leaf
    // and run its validation.
    La2<Void, Void, Void> propagate = La2.const2(woid).f();
    final StructureQueryConstraintRegistry constraintRegistry = myQuery.getServices().constraintRegistry;
    UnaryRelationMatcher.when(myRelation).jumpToConstraint(La.constant(woid)).
      constraint(new UnaryRelationMatcher.CaseConstraint<Void>() {
        public Void then(String name, List<String> arguments) {
          validateConstraint(name, arguments, constraintRegistry);
          return null;
        }
      }).
      otherwise(Suppliers.ofInstance(woid), propagate);
  }

  private void validateConstraint(String name, List<String> arguments, StructureQueryConstraintRegistry constraintRegistry) {
    // Uses the first token the registry's trie returns for the name; if there is no match, a
    // not-found error carrying the constraint name is added.
    SjqlConstraintToken ct = Util.first(constraintRegistry.getTrie().match(name).candidateValues());
    if (ct == null) {
      final String notFound = myI18n.getText("s.jql.constraints.validation.error.notFound");
      addError("s.jql.constraints.validation.error", name, notFound);
    } else {
      // The constraint's own errors and warnings are re-wrapped under one message key with the
      // constraint name, and warnings stay warnings.
      MessageSet mset = ct.getConstraint().validate(arguments);
      for (String errMsg : mset.getErrorMessages())
        addError("s.jql.constraints.validation.error", name, errMsg);
      for (String warnMsg : mset.getWarningMessages())
        addWarning("s.jql.constraints.validation.error", name, warnMsg);
    }
  }

  /**
   * First checks every saved filter referenced by the query's JQL for a chain that leads back to
   * itself. Then, when not executing, it checks for a chain leading back to the filter currently
   * shown in the issue navigator. The first cycle found ends the check, so at most one cycle is
   * reported.
   */
  private void detectCircularFilterReference() {
    final Clause jql = getCombinedJqlClause(myRelation);
    if (jql == null)
      return;
    final List<SearchRequest> nestedSavedFilters = getNestedSavedFilters(jql);
    // check for self-reference
    for (SearchRequest nestedSavedFilter : nestedSavedFilters) {
      final Long fid = nestedSavedFilter.getId();
      if (fid == null)
        continue;
      if (detectCircularFilterReference(nestedSavedFilter, fid, Util.linkedHashSet(new Long[] {fid})))
        return;
    }

    // check for "SJQL <-> other filter" cycles
    if (!myForExecution) {
      // Only the filter being viewed in the issue navigator can be the one that contains this
      // query, which is why this runs only when not executing.
      final Long fid = getCurrentSavedFilterId();
      if (fid == null)
        return;
      for (SearchRequest nestedSavedFilter : nestedSavedFilters) {
        long nestedFid = StructureUtil.nnl(nestedSavedFilter.getId());
        // The query's own filter referenced directly is a cycle with no intermediate filters.
        if (fid == nestedFid) {
          reportCyclicReference(nestedSavedFilter, Collections.<Long>emptySet());
          return;
        }
        // Example: the current filter 5 holds this query, which references filter 7; the search
        // looks for a path from 7 back to 5, starting with {5, 7} already visited.
        if (detectCircularFilterReference(nestedSavedFilter, fid, Util.linkedHashSet(new Long[] {fid, nestedSavedFilter.getId()})))
          return;
      }
    }
  }

  @Nullable
  private Long getCurrentSavedFilterId() {
    final HttpServletRequest request = ExecutingHttpRequest.get();
    if (request == null)
      return null;
    // Only issue-table requests carry the id of the filter being shown; any other request yields
    // no current filter.
    if (!"/rest/issueNav/1/issueTable".equals(request.getServletPath()))
      return null;
    return StructureUtil.lvn(request.getParameter("filterId"));
  }

  @Nullable
  private static Clause getCombinedJqlClause(UnaryRelation rel) {
    final Query q = getCombinedJql(rel);
    return q == null ? null : q.getWhereClause();
  }

  private List<SearchRequest> getNestedSavedFilters(Clause jql) {
    final List<TerminalClause> filterClauses = Lists.newArrayList();
    // The JQL field names under which a clause refers to saved filters.
    final Set<String> savedFilterNames = SystemSearchConstants.forSavedFilter().getJqlClauseNames().getJqlFieldNames();
    // first, collect all 'filter was/in/changed op' clauses
    jql.accept(new RecursiveClauseVisitor() {
      @Override
      public Void visit(TerminalClause clause) {
        if (savedFilterNames.contains(clause.getName())) {
          filterClauses.add(clause);
        } else { // try extracting jql from structure() SJQL queries
          final Operand operand = clause.getOperand();
          // Filters can also hide inside a structure() function's query, so its JQL is parsed out
          // and visited with this same visitor, recursing through nested structure queries.
          if (operand instanceof FunctionOperand && "structure".equalsIgnoreCase(operand.getName())) {
            Clause jqlInSf = getJqlFromStructureOperand((FunctionOperand) operand);
            if (jqlInSf != null)
              jqlInSf.accept(this);
          }
        }
        return null;
      }
    });
    List<SearchRequest> nestedSavedFilters = Lists.newArrayList();
    final QueryCreationContextImpl impl = new QueryCreationContextImpl(mySearcher, false);
    final JqlOperandResolver jqlOperandResolver = myHelper.getJqlOperandResolver();
    final SavedFilterResolver savedFilterResolver = new SavedFilterResolver(myHelper.getSearchRequestManager());
    // resolve the saved filters referenced by these clauses
    for (TerminalClause filterClause : filterClauses) {
      // Each filter clause operand is resolved to literals in the searcher's context, and then to
      // the saved filters the resolver returns for that searcher.
      final List<QueryLiteral> filterValues = jqlOperandResolver.getValues(impl, filterClause.getOperand(), filterClause);
      final List<SearchRequest> searchRequests = savedFilterResolver.getSearchRequest(mySearcher, filterValues);
      nestedSavedFilters.addAll(searchRequests);
    }
    return nestedSavedFilters;
  }

  private Clause getJqlFromStructureOperand(FunctionOperand operand) {
    List<String> args = operand.getArgs();
    UnaryRelation rel = null;
    // One argument means it is the query itself; with two, the query is the second; any other
    // count gives nothing.
    String sjql = args.size() == 1 ? args.get(0) : args.size() == 2 ? args.get(1) : null;
    try {
      // A nested query that fails to parse leaves rel null, so it contributes no clause and no
      // filters.
      if (sjql != null && !sjql.isEmpty())
        rel = new SjqlParser(sjql, myQuery.getServices()).query().getRelation();
    } catch (StructureException e) {
      /* ignore */
    }
    return getCombinedJqlClause(rel);
  }

  /**
   * Depth-first search in which visited holds the current path only. An id is added before
   * recursing and removed afterwards, so filters shared by sibling branches are not reported. A
   * cycle is either a return to filterId or a repeat on the path: for 1 -> 2 -> 3 -> 2, at filter
   * 3 the id 2 is already in {1, 2}.
   */
  private boolean detectCircularFilterReference(SearchRequest sf, long filterId, Set<Long> visited) {
    final Query query = sf == null ? null : sf.getQuery();
    final Clause clause = query == null ? null : query.getWhereClause();
    if (clause == null)
      return false;
    for (SearchRequest nested : getNestedSavedFilters(clause)) {
      final long nestedFilterId = StructureUtil.nnl(nested.getId());
      if (filterId == nestedFilterId || visited.contains(nestedFilterId)) {
        reportCyclicReference(nested, visited);
        return true;
      }
      visited.add(nestedFilterId);
      if (detectCircularFilterReference(nested, filterId, visited))
        return true;
      visited.remove(nestedFilterId);
    }
    return false;
  }

  /**
   * Adds a localized error naming the filter and logs a message that includes the chain of filter
   * ids when there is one.
   */
  private void reportCyclicReference(SearchRequest offendingFilter, Set<Long> visited) {
    final String name = offendingFilter.getName();
    final String id = String.valueOf(offendingFilter.getId());
    addError("s.jql.error.cycle", name, id);

    String message = String.format("Cyclic reference detected: filter '%s' (%s) references itself", name, id);
    if (!visited.isEmpty())
      message += " through a chain of filters " + visited;
    log.warn(message);
  }

  public ApplicationUser getSearcher() {
    return mySearcher;
  }


  /**
   * Messages are localized with the searcher's I18nHelper.
   */
  private void addError(String key, Object... params) {
    myMset.addErrorMessage(myI18n.getText(key, params));
  }

  private void addWarning(String key, Object... params) {
    myMset.addWarningMessage(myI18n.getText(key, params));
  }
}
