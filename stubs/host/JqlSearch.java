// Stand-in for the Jira host: JQL parsing and search, evaluating the query model over the in-memory issues, and saved filters.
package host;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.query.QueryCreationContextImpl;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.*;
import com.atlassian.query.operand.*;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import org.apache.lucene.search.Collector;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Fields: issue (key, issuekey, id), project, issuetype (type), summary, description, environment, text, status,
 * statusCategory, priority, resolution, assignee, reporter, creator, created, updated, duedate (due), resolutiondate
 * (resolved), component, fixVersion, affectedVersion, labels, parent, votes, watches, filter (request, savedFilter,
 * searchRequest: the issues of a saved filter the user may see, by id or name), and custom fields as cf[N] or by
 * name. A value matches an id, key or name. Functions: currentUser(), membersOf(group), issueHistory() (the host keeps
 * no view history) and those that plug-ins register.
 */
public class JqlSearch implements JqlQueryParser, SearchService, SearchProvider, JqlOperandResolver, JqlStringSupport,
  SearchRequestManager, SearchRequestService
{
  private static final Map<String, String> ALIASES = new HashMap<>();
  static {
    for (String alias : new String[] {"issue", "key", "id"}) {
      ALIASES.put(alias, "issuekey");
    }
    ALIASES.put("type", "issuetype");
    ALIASES.put("component", "components");
    ALIASES.put("fixversion", "fixVersions");
    ALIASES.put("affectedversion", "versions");
    ALIASES.put("due", "duedate");
    ALIASES.put("resolved", "resolutiondate");
  }
  private static final Set<String> FILTER_FIELDS = Set.of("filter", "request", "savedfilter", "searchrequest");

  private final HostData myData;
  private final UserServices myUsers;
  private final IssueIndex myIndex;
  private final Map<String, JqlFunction> myFunctions = new HashMap<>();

  public JqlSearch(HostData data, UserServices users, IssueIndex index) {
    myData = data;
    myUsers = users;
    myIndex = index;
  }

  /** Serves a plug-in's JQL function under its name, as the host does for a jql-function module. */
  public void registerFunction(String name, JqlFunction function) {
    myFunctions.put(name.toLowerCase(Locale.ROOT), function);
  }

  @Override
  public Query parseQuery(String jqlQuery) throws JqlParseException {
    return new JqlParser(jqlQuery).parse();
  }

  @Override
  public String generateJqlString(Query query) {
    return query.toString();
  }

  /**
   * Validation here checks only three things: that each field exists, that each function is known
   * (a plug-in function gets to run its own validate), and that a filter value names a filter the
   * user may see. Jira also checks each operator and value against the field.
   */
  @Override
  public MessageSet validateQuery(ApplicationUser searcher, Query query) {
    MessageSet messages = new MessageSetImpl();
    if (query.getWhereClause() != null) validate(query.getWhereClause(), searcher, messages);
    return messages;
  }

  private void validate(Clause clause, ApplicationUser searcher, MessageSet messages) {
    if (!(clause instanceof TerminalClause)) {
      clause.getClauses().forEach(c -> validate(c, searcher, messages));
      return;
    }
    TerminalClause terminal = (TerminalClause) clause;
    if (!isField(terminal.getName())) {
      messages.addErrorMessage("Field '" + terminal.getName() + "' does not exist or you do not have permission to view it.");
    }
    validate(terminal.getOperand(), terminal, searcher, messages);
    if (FILTER_FIELDS.contains(terminal.getName().toLowerCase(Locale.ROOT))) {
      for (QueryLiteral value : getValues(new QueryCreationContextImpl(searcher, false), terminal.getOperand(), terminal)) {
        if (filters(value, searcher).isEmpty()) {
          messages.addErrorMessage("The value '" + value + "' does not exist for the field '" + terminal.getName() + "'.");
        }
      }
    }
  }

  private void validate(Operand operand, TerminalClause clause, ApplicationUser searcher, MessageSet messages) {
    if (operand instanceof MultiValueOperand) {
      ((MultiValueOperand) operand).getValues().forEach(o -> validate(o, clause, searcher, messages));
    } else if (operand instanceof FunctionOperand && !isBuiltIn(operand.getName())) {
      JqlFunction function = myFunctions.get(operand.getName().toLowerCase(Locale.ROOT));
      if (function == null) messages.addErrorMessage("Unable to find JQL function '" + operand.getDisplayString() + "'.");
      else messages.addMessageSet(function.validate(searcher, (FunctionOperand) operand, clause));
    }
  }

  /**
   * The pager is ignored in this stub, so every matching issue comes back in one result, unlike
   * Jira, whose search returns only the page that the PagerFilter asks for.
   */
  @Override
  public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
    return new SearchResults<>(find(query, searcher, false));
  }

  /**
   * The pager is ignored here as well, so all matches come back regardless of the page asked for.
   */
  @Override
  public SearchResults<Issue> searchOverrideSecurity(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
    return new SearchResults<>(find(query, searcher, true));
  }

  @Override
  public void search(Query query, ApplicationUser searcher, Collector collector, org.apache.lucene.search.Query andQuery)
    throws SearchException
  {
    search(query, searcher, false, collector, andQuery);
  }

  @Override
  public void searchOverrideSecurity(Query query, ApplicationUser searcher, Collector collector, org.apache.lucene.search.Query andQuery)
    throws SearchException
  {
    search(query, searcher, true, collector, andQuery);
  }

  private void search(Query query, ApplicationUser searcher, boolean overrideSecurity, Collector collector,
    org.apache.lucene.search.Query andQuery) throws SearchException
  {
    List<Long> ids = find(query, searcher, overrideSecurity).stream().map(Issue::getId).collect(Collectors.toList());
    try {
      myIndex.search(ids, andQuery, collector);
    } catch (IOException e) {
      throw new SearchException("cannot search the issue index", e);
    }
  }

  /** The matching issues in the query's order (else by id), only those the user may see unless security is overridden. */
  private List<Issue> find(Query query, ApplicationUser searcher, boolean overrideSecurity) throws SearchException {
    QueryCreationContext context = new QueryCreationContextImpl(searcher, overrideSecurity);
    Comparator<HostIssue> order = Comparator.comparing(HostIssue::getId);
    List<SearchSort> sorts = new ArrayList<>();
    if (query.getOrderByClause() != null) sorts.addAll(query.getOrderByClause().getSearchSorts());
    Collections.reverse(sorts);
    for (SearchSort sort : sorts) {
      if (!isField(sort.getField())) continue;
      Comparator<HostIssue> c = Comparator.comparing(i -> sortKey(sort.getField(), i), Comparator.nullsLast(Comparator.naturalOrder()));
      order = (sort.getOrder() == SortOrder.DESC ? c.reversed() : c).thenComparing(order);
    }
    try {
      return myData.myIssues.values().stream()
        .filter(i -> overrideSecurity || myUsers.hasPermission(ProjectPermissions.BROWSE_PROJECTS, i, searcher))
        .filter(i -> query.getWhereClause() == null || matches(query.getWhereClause(), i, context))
        .sorted(order).collect(Collectors.toList());
    } catch (IllegalArgumentException e) {
      throw new SearchException(e.getMessage(), e);
    }
  }

  private boolean matches(Clause clause, HostIssue issue, QueryCreationContext context) {
    if (clause instanceof AndClause) return clause.getClauses().stream().allMatch(c -> matches(c, issue, context));
    if (clause instanceof OrClause) return clause.getClauses().stream().anyMatch(c -> matches(c, issue, context));
    if (clause instanceof NotClause) return !matches(((NotClause) clause).getSubClause(), issue, context);
    TerminalClause terminal = (TerminalClause) clause;
    if (FILTER_FIELDS.contains(terminal.getName().toLowerCase(Locale.ROOT))) {
      boolean any = false;
      for (QueryLiteral value : getValues(context, terminal.getOperand(), terminal)) {
        for (SearchRequest filter : filters(value, context.getApplicationUser())) {
          Clause where = filter.getQuery().getWhereClause();
          any |= where == null || matches(where, issue, context);
        }
      }
      return terminal.getOperator() == Operator.EQUALS || terminal.getOperator() == Operator.IN ? any : !any;
    }
    Set<String> values = new HashSet<>();
    for (Object v : fieldValues(terminal.getName(), issue)) {
      values.addAll(matchTexts(v));
    }
    // an issue is named by its key or by its id
    if (systemField(terminal.getName().toLowerCase(Locale.ROOT)) == systemField("issuekey")) values.add(String.valueOf(issue.getId()));
    List<QueryLiteral> literals = getValues(context, terminal.getOperand(), terminal);
    Operator operator = terminal.getOperator();
    switch (operator) {
    case IS:
      return values.isEmpty();
    case IS_NOT:
      return !values.isEmpty();
    // Text matching in this stub is a plain substring test on the joined lower-case values, with
    // every asterisk removed from the literal. Jira's Lucene full-text search differs: it splits
    // text into words, stems them and treats wildcards as patterns.
    case LIKE:
      String text = String.join(" ", values);
      return literals.stream().anyMatch(l -> !l.isEmpty() && text.contains(l.toString().replace("*", "").toLowerCase(Locale.ROOT)));
    default:
      boolean any = literals.stream().anyMatch(l -> l.isEmpty() ? values.isEmpty() : values.contains(l.toString().toLowerCase(Locale.ROOT)));
      return operator == Operator.EQUALS || operator == Operator.IN ? any : !any && !values.isEmpty();
    }
  }

  private boolean isField(String name) {
    String n = name.toLowerCase(Locale.ROOT);
    return n.equals("text") || n.equals("statuscategory") || FILTER_FIELDS.contains(n) || systemField(n) != null || customField(name) != null;
  }

  /** The values of the field on the issue; an unknown field is an IllegalArgumentException. */
  private Collection<?> fieldValues(String name, HostIssue issue) {
    String n = name.toLowerCase(Locale.ROOT);
    if (n.equals("text")) return Arrays.asList(issue.getSummary(), issue.getDescription(), issue.getEnvironment());
    if (n.equals("statuscategory")) {
      return issue.getStatus() == null ? Collections.emptyList() : Arrays.asList(issue.getStatus().getStatusCategory().getKey(),
        issue.getStatus().getStatusCategory().getPrimaryAlias(), issue.getStatus().getStatusCategory().getId());
    }
    Object value;
    ConfigServices.SystemField system = systemField(n);
    if (system != null) value = system.getValue(issue);
    else {
      HostCustomField field = customField(name);
      if (field == null) throw new IllegalArgumentException("Field '" + name + "' does not exist");
      value = issue.getCustomFieldValue(field);
    }
    return value instanceof Collection ? (Collection<?>) value : value == null ? Collections.emptyList() : Collections.singletonList(value);
  }

  private static ConfigServices.SystemField systemField(String lowerCaseName) {
    String id = ALIASES.getOrDefault(lowerCaseName, lowerCaseName);
    return ConfigServices.SYSTEM_FIELDS.values().stream().filter(f -> f.getId().equalsIgnoreCase(id)).findFirst().orElse(null);
  }

  private HostCustomField customField(String name) {
    String id = name.matches("(?i)cf\\[\\d+]") ? name.substring(3, name.length() - 1) : name;
    try {
      return myData.customField(id);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** The texts a value is matched by, in lower case: its ids, keys and names. */
  private static Set<String> matchTexts(Object value) {
    Set<String> texts = new HashSet<>(HostCustomField.indexValues(value));
    texts.addAll(HostCustomField.displayValues(value));
    if (value instanceof ApplicationUser) texts.add(((ApplicationUser) value).getName());
    if (value instanceof Project) texts.add(((Project) value).getKey());
    if (value instanceof Date) texts.add(new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
    return texts.stream().map(t -> t.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Comparable sortKey(String field, HostIssue issue) {
    Collection<?> values = fieldValues(field, issue);
    Object v = values.isEmpty() ? null : values.iterator().next();
    if (v == null) return null;
    if (v instanceof String && systemField(field.toLowerCase(Locale.ROOT)) == systemField("issuekey")) {
      IssueKey key = IssueKey.from((String) v);
      return key.getProjectKey() + String.format("%019d", key.getIssueNumber());
    }
    if (v instanceof IssueConstant) return ((IssueConstant) v).getSequence();
    if (v instanceof Date) return ((Date) v).getTime();
    if (v instanceof Number) return ((Number) v).doubleValue();
    return String.join(", ", HostCustomField.displayValues(v)).toLowerCase(Locale.ROOT);
  }

  @Override
  public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, Operand operand, TerminalClause terminalClause) {
    List<QueryLiteral> r = new ArrayList<>();
    if (operand instanceof SingleValueOperand) {
      SingleValueOperand single = (SingleValueOperand) operand;
      r.add(single.getLongValue() != null ? new QueryLiteral(operand, single.getLongValue()) : new QueryLiteral(operand, single.getStringValue()));
    } else if (operand instanceof MultiValueOperand) {
      ((MultiValueOperand) operand).getValues().forEach(o -> r.addAll(getValues(queryCreationContext, o, terminalClause)));
    } else if (operand instanceof FunctionOperand) {
      r.addAll(functionValues(queryCreationContext, (FunctionOperand) operand, terminalClause));
    } else {
      r.add(new QueryLiteral(operand));
    }
    return r;
  }

  private static boolean isBuiltIn(String function) {
    return Arrays.asList("currentuser", "membersof", "issuehistory").contains(function.toLowerCase(Locale.ROOT));
  }

  private List<QueryLiteral> functionValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause) {
    ApplicationUser user = context.getApplicationUser();
    switch (operand.getName().toLowerCase(Locale.ROOT)) {
    case "currentuser":
      return user == null ? new ArrayList<>() : Collections.singletonList(new QueryLiteral(operand, user.getKey()));
    case "membersof":
      return myData.myMembers.getOrDefault(operand.getArgs().isEmpty() ? "" : operand.getArgs().get(0), Collections.emptySet()).stream()
        .map(key -> new QueryLiteral(operand, key)).collect(Collectors.toList());
    // This always gives no values in this stub, unlike Jira, where issueHistory() yields the
    // issues the user has recently viewed.
    case "issuehistory":
      return new ArrayList<>();
    default:
      JqlFunction function = myFunctions.get(operand.getName().toLowerCase(Locale.ROOT));
      if (function == null) throw new IllegalArgumentException("Unable to find JQL function '" + operand.getDisplayString() + "'");
      return function.getValues(context, operand, clause);
    }
  }

  @Override
  public SearchRequest getSearchRequestById(ApplicationUser user, Long id) {
    return myData.myFilters.stream().filter(f -> f.myId.equals(id) && visible(f, user))
      .findFirst().map(this::searchRequest).orElse(null);
  }

  @Override
  public List<SearchRequest> findByNameIgnoreCase(String name) {
    return myData.myFilters.stream().filter(f -> f.myName.equalsIgnoreCase(name)).map(this::searchRequest).collect(Collectors.toList());
  }

  @Override
  public SearchRequest getFilter(JiraServiceContext context, Long filterId) {
    SearchRequest filter = getSearchRequestById(context.getLoggedInApplicationUser(), filterId);
    if (filter == null) context.getErrorCollection().addErrorMessage("The filter " + filterId + " does not exist or you may not see it.");
    return filter;
  }

  /** The saved filters the user may see whose id or name (in any case) is the value. */
  private List<SearchRequest> filters(QueryLiteral value, ApplicationUser user) {
    return myData.myFilters.stream()
      .filter(f -> visible(f, user) && (f.myId.toString().equals(value.toString()) || f.myName.equalsIgnoreCase(value.toString())))
      .map(this::searchRequest).collect(Collectors.toList());
  }

  private static boolean visible(HostData.Filter filter, ApplicationUser user) {
    return filter.myShared || user != null && user.getKey().equals(filter.myOwner);
  }

  private SearchRequest searchRequest(HostData.Filter filter) {
    try {
      return new SearchRequest(parseQuery(filter.myJql), filter.myId, filter.myName);
    } catch (JqlParseException e) {
      throw new IllegalStateException("bad JQL of filter " + filter.myId, e);
    }
  }
}
