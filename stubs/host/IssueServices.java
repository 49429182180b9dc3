// Stand-in for the Jira host: issues, their updates and transitions, links, comments, worklogs, change history, labels and text rendering, over the in-memory data.
package host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent;
import com.atlassian.jira.event.issue.link.IssueLinkDeletedEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentImpl;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.comments.CommentPermissionManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.*;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogImpl2;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.PluginAccessor;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import org.apache.commons.lang3.StringEscapeUtils;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.GenericValue;

import java.sql.Timestamp;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IssueServices implements IssueManager, IssueService, IssueLinkManager, IssueLinkTypeManager, RemoteIssueLinkManager,
  CommentManager, CommentPermissionManager, WorklogManager, ChangeHistoryManager, OfBizDelegator, LabelManager, AttachmentManager,
  RendererManager, WatcherManager
{
  static final ProjectPermissionKey EDIT_ISSUES = new ProjectPermissionKey("EDIT_ISSUES");
  static final ProjectPermissionKey TRANSITION_ISSUES = new ProjectPermissionKey("TRANSITION_ISSUES");

  private final HostData myData;
  private final UserServices myUsers;
  private final EventPublisher myEvents;
  private final IssueIndex myIndex;
  private final ConfigServices myConfig;

  public IssueServices(HostData data, UserServices users, ConfigServices config, EventPublisher events, IssueIndex index) {
    myData = data;
    myUsers = users;
    myConfig = config;
    myEvents = events;
    myIndex = index;
  }

  @Override
  public MutableIssue getIssueObject(Long id) {
    return id == null ? null : myData.myIssues.get(id);
  }

  @Override
  public MutableIssue getIssueObject(String key) {
    return myData.myIssues.values().stream().filter(i -> i.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
  }

  @Override
  public List<Issue> getIssueObjects(Collection<Long> ids) {
    return ids.stream().map(myData.myIssues::get).filter(Objects::nonNull).collect(Collectors.toList());
  }

  @Override
  public boolean isEditable(Issue issue, ApplicationUser user) {
    return myUsers.hasPermission(EDIT_ISSUES, issue, user);
  }

  @Override
  public IssueInputParameters newIssueInputParameters() {
    return new Input();
  }

  /** Takes the values of fields by their ids ("summary", "customfield_10000"...), as a form gives them. */
  @Override
  public IssueInputParameters newIssueInputParameters(Map<String, String[]> actionParameters) {
    Input input = new Input();
    if (actionParameters != null) input.myValues.putAll(actionParameters);
    return input;
  }

  /** The parameters name the project ("pid" or "project") and the issue type; "parentIssueId" makes a sub-task. */
  @Override
  public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters params) {
    ErrorCollection errors = new SimpleErrorCollection();
    Map<String, String[]> values = new LinkedHashMap<>(((Input) params).myValues);
    String[] project = values.containsKey("pid") ? values.remove("pid") : values.remove("project");
    String[] type = values.remove("issuetype");
    String[] parent = values.remove("parentIssueId");
    HostProject p = project == null || project.length == 0 ? null : myData.project(project[0]);
    HostIssue issue = null;
    Map<String, Object> changes = new LinkedHashMap<>();
    if (p == null) {
      errors.addError("pid", "no project " + (project == null ? "" : Arrays.toString(project)));
    } else if (!myUsers.hasPermission(ProjectPermissions.CREATE_ISSUES, p, user)) {
      errors.addErrorMessage("you may not create issues in " + p.getKey());
    } else {
      // The id is drawn here at validation and the key only at create, while Jira gives both when
      // the issue is created; a validated issue that is never created still uses up an id.
      issue = new HostIssue(myData, myData.nextId(), null, p);
      try {
        issue.myType = HostData.constant(myData.myIssueTypes, type == null || type.length == 0 ? null : type[0]);
        issue.myParentId = parent == null || parent.length == 0 ? null : myData.issue(parent[0]).getId();
      } catch (RuntimeException e) {
        errors.addError("issuetype", "invalid issue type or parent: " + e.getMessage());
      }
      if (issue.myType == null) errors.addError("issuetype", "the issue type is required");
      if (!values.containsKey("summary")) errors.addError("summary", "the summary is required");
      HostWorkflow workflow = (HostWorkflow) myConfig.getWorkflow(issue);
      // The first linked status of the workflow is taken, while Jira sets the status from the
      // result of the workflow's initial action.
      issue.myStatus = workflow != null ? (HostConstant) workflow.getLinkedStatusObjects().get(0)
        : myData.myStatuses.values().stream().findFirst().orElse(null);
      issue.myReporter = issue.myCreator = (HostUser) user;
      issue.myCreated = issue.myUpdated = new Timestamp(System.currentTimeMillis());
      changes = changes(issue, values, errors);
    }
    return new CreateValidationResult(issue, errors, changes);
  }

  @Override
  public CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters params) {
    ((Input) params).myValues.put("parentIssueId", new String[] {String.valueOf(parentId)});
    return validateCreate(user, params);
  }

  @Override
  public IssueResult create(ApplicationUser user, CreateValidationResult result) {
    if (!result.isValid()) return new IssueResult(result.getIssue(), result.getErrorCollection());
    HostIssue issue = (HostIssue) result.getIssue();
    // the key is given at create, as a validated issue may never be created
    long number = myData.myIssues.values().stream().filter(i -> i.myProject == issue.myProject)
      .mapToLong(i -> Long.parseLong(i.getKey().substring(i.getKey().lastIndexOf('-') + 1))).max().orElse(0) + 1;
    // The number is one more than the highest already used in the project, e.g. with P-3 and P-7
    // the new key is P-8; Jira instead keeps a counter per project, so numbers of deleted issues
    // are not used again.
    issue.myKey = issue.myProject.getKey() + "-" + number;
    apply(issue, result.getFieldValuesHolder(), null, null, EventType.ISSUE_CREATED_ID);
    myData.myIssues.put(issue.getId(), issue);
    if (issue.myParentId != null) {
      myData.myLinkTypes.values().stream().filter(HostData.LinkType::isSubTaskLinkType).findFirst()
        .ifPresent(t -> myData.myLinks.add(new HostData.Link(myData.nextId(), t.getId(), issue.myParentId, issue.getId(), null)));
    }
    myIndex.reindex(Collections.singletonList(issue));
    myEvents.publish(new IssueEvent(issue, EventType.ISSUE_CREATED_ID));
    return new IssueResult(issue, result.getErrorCollection());
  }

  @Override
  public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters params) {
    ErrorCollection errors = new SimpleErrorCollection();
    HostIssue issue = myData.myIssues.get(issueId);
    Map<String, Object> changes = new LinkedHashMap<>();
    if (issue == null) errors.addErrorMessage("issue " + issueId + " does not exist");
    else if (!myUsers.hasPermission(EDIT_ISSUES, issue, user)) errors.addErrorMessage("you may not edit " + issue.getKey());
    else changes = changes(issue, ((Input) params).myValues, errors);
    return new UpdateValidationResult(issue, errors, changes);
  }

  @Override
  public IssueResult update(ApplicationUser user, UpdateValidationResult result) {
    if (!result.isValid()) return new IssueResult(result.getIssue(), result.getErrorCollection());
    HostIssue issue = (HostIssue) result.getIssue();
    apply(issue, result.getFieldValuesHolder(), null, user, EventType.ISSUE_UPDATED_ID);
    return new IssueResult(issue, result.getErrorCollection());
  }

  @Override
  public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters params) {
    ErrorCollection errors = new SimpleErrorCollection();
    HostIssue issue = myData.myIssues.get(issueId);
    Map<String, Object> changes = new LinkedHashMap<>();
    HostWorkflow workflow = issue == null ? null : (HostWorkflow) myConfig.getWorkflow(issue);
    if (issue == null) errors.addErrorMessage("issue " + issueId + " does not exist");
    else if (!myUsers.hasPermission(TRANSITION_ISSUES, issue, user)) errors.addErrorMessage("you may not transition " + issue.getKey());
    else if (workflow == null || workflow.findAction(issue.getStatus(), actionId) == null) {
      errors.addErrorMessage("no transition " + actionId + " from " + issue.getStatus().getName() + " of " + issue.getKey());
    } else {
      changes = changes(issue, ((Input) params).myValues, errors);
    }
    return new TransitionValidationResult(issue, errors, changes, new HashMap<>(), actionId);
  }

  @Override
  public IssueResult transition(ApplicationUser user, TransitionValidationResult result) {
    if (!result.isValid()) return new IssueResult(result.getIssue(), result.getErrorCollection());
    HostIssue issue = (HostIssue) result.getIssue();
    HostWorkflow workflow = (HostWorkflow) myConfig.getWorkflow(issue);
    ActionDescriptor action = workflow.findAction(issue.getStatus(), result.getActionId());
    // Only the transition's validators run; its conditions and post-functions are not evaluated,
    // unlike Jira.
    ErrorCollection errors = validate(issue, action);
    if (errors.hasAnyErrors()) return new IssueResult(issue, errors);
    // The event is always the generic one, while Jira fires the event that the transition's
    // post-function names.
    apply(issue, result.getFieldValuesHolder(), (HostConstant) workflow.getResultStatus(action), user, EventType.ISSUE_GENERICEVENT_ID);
    return new IssueResult(issue, result.getErrorCollection());
  }

  /**
   * Runs the validators of the transition on the issue, as the host does before a transition: each is an instance of the
   * validator class of its plug-in module, given the issue and its arguments; what they refuse is in the errors.
   */
  @SuppressWarnings("unchecked")
  private ErrorCollection validate(HostIssue issue, ActionDescriptor action) {
    ErrorCollection errors = new SimpleErrorCollection();
    PluginHost plugins = (PluginHost) ComponentAccessor.getComponent(PluginAccessor.class);
    for (Object validator : action.getValidators()) {
      Map<String, Object> args = ((ValidatorDescriptor) validator).getArgs();
      // Each validator gets only the issue among its transient variables and a null property set,
      // while Jira passes more of both.
      try {
        ((Validator) plugins.create(plugins.loadClass((String) args.get("class.name")))).validate(new HashMap<>(Map.of("issue", issue)), args, null);
      } catch (InvalidInputException e) {
        ((List<String>) e.getGenericErrors()).forEach(errors::addErrorMessage);
        ((Map<String, String>) e.getErrors()).forEach(errors::addError);
      } catch (WorkflowException e) {
        errors.addErrorMessage(e.getMessage());
      }
    }
    return errors;
  }

  /** The new values of the fields that the parameters give, by field id; an unknown field or a bad value is an error. */
  private Map<String, Object> changes(HostIssue issue, Map<String, String[]> values, ErrorCollection errors) {
    Map<String, Object> changes = new LinkedHashMap<>();
    values.forEach((field, texts) -> {
      List<String> v = Arrays.asList(texts);
      String first = texts.length == 0 || texts[0].trim().isEmpty() ? null : texts[0].trim();
      try {
        switch (field) {
        case "summary":
          if (first == null) errors.addError(field, "the summary is required");
          changes.put(field, first);
          break;
        case "description": changes.put(field, first); break;
        case "priority": changes.put(field, HostData.constant(myData.myPriorities, first)); break;
        case "resolution": changes.put(field, HostData.constant(myData.myResolutions, first)); break;
        case "assignee": case "reporter": changes.put(field, first == null ? null : Objects.requireNonNull(myData.user(first))); break;
        case "duedate": changes.put(field, HostData.timestamp(first)); break;
        case "labels": changes.put(field, v.stream().map(Label::new).collect(Collectors.toCollection(LinkedHashSet::new))); break;
        case "components": changes.put(field, projectConstants(issue.myProject.myComponents, v)); break;
        case "fixVersions": case "versions": changes.put(field, projectConstants(issue.myProject.myVersions, v)); break;
        default:
          HostCustomField cf = myData.customField(field);
          // a field given without values stays in the holder, as the host keeps its (empty) parameters
          changes.put(cf.getId(), Objects.requireNonNullElse(cf.toValue(v), Collections.emptyList()));
        }
      } catch (RuntimeException e) {
        errors.addError(field, "invalid value " + v + ": " + e);
      }
    });
    return changes;
  }

  private static List<HostProject.Constant> projectConstants(List<HostProject.Constant> all, List<String> ids) {
    return ids.stream().map(id -> all.stream().filter(c -> c.getId().toString().equals(id)).findFirst()
      .orElseThrow(() -> new IllegalArgumentException("no " + id + " in the project"))).collect(Collectors.toList());
  }

  /** Changes the issue; one that exists gets its change history written, is reindexed and its event published. */
  @SuppressWarnings("unchecked")
  private void apply(HostIssue issue, Map<String, Object> changes, HostConstant status, ApplicationUser user, Long eventTypeId) {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    Long group = myData.nextId();
    boolean exists = myData.myIssues.containsKey(issue.getId());
    synchronized (issue) {
      if (status != null && status != issue.myStatus) {
        changeItem(group, "jira", "status", issue.myStatus, status);
        issue.myStatus = status;
      }
      for (Map.Entry<String, Object> change : changes.entrySet()) {
        String id = change.getKey();
        Object value = change.getValue();
        Field field = myConfig.getField(id);
        Object old = field instanceof HostCustomField ? issue.getCustomFieldValue((HostCustomField) field)
          : ((ConfigServices.SystemField) field).getValue(issue);
        if (exists) changeItem(group, field instanceof HostCustomField ? "custom" : "jira", field.getName(), old, value);
        switch (id) {
        case "summary": issue.mySummary = (String) value; break;
        case "description": issue.myDescription = (String) value; break;
        case "priority": issue.myPriority = (HostConstant) value; break;
        case "resolution":
          issue.myResolution = (HostConstant) value;
          issue.myResolutionDate = value == null ? null : now;
          break;
        case "assignee": issue.myAssignee = (HostUser) value; break;
        case "reporter": issue.myReporter = (HostUser) value; break;
        case "duedate": issue.myDueDate = (Timestamp) value; break;
        case "labels": issue.myLabels = (Set<Label>) value; break;
        case "components": issue.myComponents = (List<HostProject.Constant>) value; break;
        case "fixVersions": issue.myFixVersions = (List<HostProject.Constant>) value; break;
        case "versions": issue.myAffectedVersions = (List<HostProject.Constant>) value; break;
        default:
          if (value == null || Collections.emptyList().equals(value)) issue.myCustomValues.remove(((HostCustomField) field).getIdAsLong());
          else issue.myCustomValues.put(((HostCustomField) field).getIdAsLong(), value);
        }
      }
      issue.myUpdated = now;
    }
    if (!exists) return;
    myData.addRow("ChangeGroup", "id", group, "issue", issue.getId(), "author", user == null ? null : user.getKey(), "created", now);
    myIndex.reindex(Collections.singletonList(issue));
    myEvents.publish(new IssueEvent(issue, eventTypeId));
  }

  private void changeItem(Long group, String fieldType, String field, Object from, Object to) {
    myData.addRow("ChangeItem", "id", myData.nextId(), "group", group, "fieldtype", fieldType, "field", field,
      "oldvalue", joined(HostCustomField.indexValues(from)), "oldstring", joined(HostCustomField.displayValues(from)),
      "newvalue", joined(HostCustomField.indexValues(to)), "newstring", joined(HostCustomField.displayValues(to)));
  }

  private static String joined(List<String> values) {
    return values.isEmpty() ? null : String.join(", ", values);
  }

  @Override
  public IssueLink getIssueLink(Long issueLinkId) {
    return myData.myLinks.stream().filter(l -> l.getId().equals(issueLinkId)).findFirst().orElse(null);
  }

  @Override
  public List<IssueLink> getOutwardLinks(Long sourceIssueId) {
    return links(l -> l.getSourceId().equals(sourceIssueId));
  }

  @Override
  public List<IssueLink> getInwardLinks(Long destinationIssueId) {
    return links(l -> l.getDestinationId().equals(destinationIssueId));
  }

  @Override
  public Collection<IssueLink> getIssueLinks(Long issueLinkTypeId) {
    return links(l -> l.getLinkTypeId().equals(issueLinkTypeId));
  }

  private List<IssueLink> links(java.util.function.Predicate<IssueLink> filter) {
    return myData.myLinks.stream().filter(filter)
      .sorted(Comparator.comparing((IssueLink l) -> l.getSequence() == null ? Long.MAX_VALUE : l.getSequence()).thenComparing(IssueLink::getId))
      .collect(Collectors.toList());
  }

  /** A link of the sub-task type makes the destination a sub-task of the source. */
  @Override
  public void createIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId, Long sequence, ApplicationUser user) {
    HostIssue source = myData.myIssues.get(sourceId);
    HostIssue destination = myData.myIssues.get(destinationId);
    HostData.LinkType type = myData.myLinkTypes.get(issueLinkTypeId);
    if (source == null || destination == null || type == null) {
      throw new IllegalArgumentException("cannot link " + sourceId + " to " + destinationId + " by " + issueLinkTypeId);
    }
    if (myData.myLinks.stream().anyMatch(l -> l.getSourceId().equals(sourceId) && l.getDestinationId().equals(destinationId)
      && l.getLinkTypeId().equals(issueLinkTypeId)))
    {
      return;
    }
    HostData.Link link = new HostData.Link(myData.nextId(), issueLinkTypeId, sourceId, destinationId, sequence);
    myData.myLinks.add(link);
    if (type.isSubTaskLinkType()) destination.myParentId = sourceId;
    myIndex.reindex(Arrays.asList(source, destination));
    myEvents.publish(new IssueLinkCreatedEvent(link));
  }

  @Override
  public void removeIssueLink(IssueLink issueLink, ApplicationUser user) {
    if (!myData.myLinks.removeIf(l -> l.getId().equals(issueLink.getId()))) return;
    HostIssue destination = myData.myIssues.get(issueLink.getDestinationId());
    if (myData.myLinkTypes.get(issueLink.getLinkTypeId()).isSubTaskLinkType()) destination.myParentId = null;
    myIndex.reindex(Arrays.asList(myData.myIssues.get(issueLink.getSourceId()), destination));
    myEvents.publish(new IssueLinkDeletedEvent(issueLink));
  }

  @Override
  public IssueLinkType getIssueLinkType(Long id) {
    return myData.myLinkTypes.get(id);
  }

  @Override
  public Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks) {
    return myData.myLinkTypes.values().stream().filter(t -> !excludeSystemLinks || !t.isSystemLinkType()).collect(Collectors.toList());
  }

  // The data holds no remote links.
  @Override
  public RemoteIssueLink getRemoteIssueLink(Long remoteIssueLinkId) {
    return null;
  }

  @Override
  public List<RemoteIssueLink> findRemoteIssueLinksByGlobalIds(Collection<String> globalIds) {
    return new ArrayList<>();
  }

  @Override
  public Comment getCommentById(Long id) {
    GenericValue row = findById("Action", id);
    if (row == null) return null;
    return new CommentImpl(myUsers, myUsers.getUserByKeyEvenWhenUnknown(row.getString("author")),
      myUsers.getUserByKeyEvenWhenUnknown(row.getString("updateauthor")), row.getString("body"), row.getString("level"),
      row.getLong("rolelevel"), row.getTimestamp("created"), row.getTimestamp("updated"), getIssueObject(row.getLong("issue")))
    {
      @Override
      public Long getId() {
        return id;
      }
    };
  }

  @Override
  public boolean hasBrowsePermission(ApplicationUser user, Comment comment) {
    return myUsers.hasPermission(ProjectPermissions.BROWSE_PROJECTS, comment.getIssue(), user)
      && (comment.getGroupLevel() == null || myUsers.isUserInGroup(user, comment.getGroupLevel()))
      && (comment.getRoleLevelId() == null
        || myUsers.isUserInProjectRole(user, myUsers.getProjectRole(comment.getRoleLevelId()), comment.getIssue().getProjectObject()));
  }

  @Override
  public Worklog getById(Long id) {
    GenericValue row = findById("Worklog", id);
    return row == null ? null : worklog(row);
  }

  @Override
  public List<Worklog> getByIssue(Issue issue) {
    return rows("Worklog").filter(r -> issue.getId().equals(r.getLong("issue"))).map(this::worklog).collect(Collectors.toList());
  }

  @Override
  public Set<Worklog> getWorklogsForIds(Set<Long> ids) {
    return rows("Worklog").filter(r -> ids.contains(r.getLong("id"))).map(this::worklog).collect(Collectors.toSet());
  }

  private Worklog worklog(GenericValue row) {
    return new WorklogImpl2(getIssueObject(row.getLong("issue")), row.getLong("id"), row.getString("author"), row.getString("body"),
      row.getTimestamp("startdate"), row.getString("grouplevel"), row.getLong("rolelevel"), row.getLong("timeworked"),
      row.getString("updateauthor"), row.getTimestamp("created"), row.getTimestamp("updated"), null);
  }

  @Override
  public List<ChangeHistory> getChangeHistories(Issue issue) {
    return rows("ChangeGroup").filter(r -> issue.getId().equals(r.getLong("issue")))
      .sorted(Comparator.comparing((GenericValue r) -> r.getTimestamp("created")).thenComparing(r -> r.getLong("id")))
      .map(r -> new ChangeHistory(r, this, myUsers)).collect(Collectors.toList());
  }

  @Override
  public List<ChangeHistory> getChangeHistoriesForUser(Iterable<Issue> issues, ApplicationUser user) {
    List<ChangeHistory> r = new ArrayList<>();
    for (Issue issue : issues) {
      if (user == null || myUsers.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) r.addAll(getChangeHistories(issue));
    }
    return r;
  }

  @Override
  public ChangeHistory getChangeHistoryById(Long id) {
    GenericValue row = findById("ChangeGroup", id);
    return row == null ? null : new ChangeHistory(row, this, myUsers);
  }

  private Stream<GenericValue> rows(String entityName) {
    return myData.myEntities.getOrDefault(entityName, Collections.emptyList()).stream();
  }

  @Override
  public GenericValue findById(String entityName, Long id) {
    return rows(entityName).filter(r -> id.equals(r.getLong("id"))).findFirst().orElse(null);
  }

  @Override
  public OfBizListIterator findListIteratorByCondition(String entityName, EntityCondition condition) {
    // All matching rows are read into memory up front and close releases nothing, while Jira reads
    // them through a database cursor that close frees.
    List<GenericValue> rows = findByCondition(entityName, condition, null, null);
    return new OfBizListIterator() {
      @Override
      public Iterator<GenericValue> iterator() {
        return rows.iterator();
      }

      @Override
      public void close() {
      }
    };
  }

  @Override
  public List<GenericValue> findByCondition(String entityName, EntityCondition condition, Collection<String> fieldsToSelect,
    List<String> orderBy)
  {
    Stream<GenericValue> rows = rows(entityName).filter(r -> condition == null || condition.mapMatches(r.getAllFields()));
    List<String> order = orderBy == null ? Collections.emptyList() : new ArrayList<>(orderBy);
    Collections.reverse(order);
    List<GenericValue> r = rows.collect(Collectors.toList());
    // sorting by the last key first, then stably by the earlier ones
    for (String o : order) {
      String[] parts = o.trim().split("\\s+");
      Comparator<GenericValue> c = Comparator.comparing(v -> (Comparable<Object>) v.get(parts[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
      r.sort(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? c.reversed() : c);
    }
    if (fieldsToSelect == null) return r;
    return r.stream().map(v -> {
      Map<String, Object> fields = new LinkedHashMap<>();
      fieldsToSelect.forEach(f -> fields.put(f, v.get(f)));
      return new GenericValue(entityName, fields);
    }).collect(Collectors.toList());
  }

  @Override
  public Set<String> getSuggestedLabels(ApplicationUser user, Long issueId, String token) {
    return suggestedLabels(issueId, token, i -> i.myLabels);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Set<String> getSuggestedLabels(ApplicationUser user, Long issueId, Long customFieldId, String token) {
    return suggestedLabels(issueId, token, i -> {
      Object value = i.myCustomValues.get(customFieldId);
      return value instanceof Collection ? (Collection<Label>) value : Collections.emptySet();
    });
  }

  /** The labels of the other issues that start with the token, ignoring case. */
  private Set<String> suggestedLabels(Long issueId, String token, java.util.function.Function<HostIssue, Collection<Label>> labels) {
    HostIssue issue = issueId == null ? null : myData.myIssues.get(issueId);
    Set<Label> own = issue == null ? Collections.emptySet() : new HashSet<>(labels.apply(issue));
    String prefix = token == null ? "" : token.toLowerCase(Locale.ROOT);
    return myData.myIssues.values().stream().flatMap(i -> labels.apply(i).stream()).filter(l -> !own.contains(l))
      .map(Label::getLabel).filter(l -> l.toLowerCase(Locale.ROOT).startsWith(prefix)).collect(Collectors.toCollection(TreeSet::new));
  }

  @Override
  public boolean attachmentsEnabled() {
    return "true".equals(myData.myProperties.get("jira.option.allowattachments"));
  }

  // The data holds no attachments.
  @Override
  public Attachment getAttachment(Long id) {
    return null;
  }

  // With no attachments held, there is nothing to copy.
  @Override
  public void copyAttachments(Issue issue, ApplicationUser author, String newIssueKey) {
  }

  @Override
  public Set<Label> setLabels(ApplicationUser remoteUser, Long issueId, Set<String> labels, boolean sendNotification,
    boolean causeChangeNotification)
  {
    // Both notification flags are ignored and no change history is written or event published,
    // while Jira records the change and can fire the issue update and send mail.
    HostIssue issue = myData.myIssues.get(issueId);
    Set<Label> set = labels.stream().map(Label::new).collect(Collectors.toCollection(LinkedHashSet::new));
    if (issue != null) {
      issue.myLabels = set;
      myIndex.reindex(Collections.singletonList(issue));
    }
    return set;
  }

  @Override
  public List<Comment> getComments(Issue issue) {
    return rows("Action").filter(r -> issue.getId().equals(r.getLong("issue")))
      .sorted(Comparator.comparing(r -> r.getTimestamp("created"))).map(r -> getCommentById(r.getLong("id"))).collect(Collectors.toList());
  }

  @Override
  public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
    // dispatchEvent is ignored and no event is ever published, while Jira publishes a comment
    // event when it is true.
    Timestamp now = new Timestamp(System.currentTimeMillis());
    Long id = myData.nextId();
    String key = author == null ? null : author.getKey();
    myData.addRow("Action", "id", id, "issue", issue.getId(), "type", "comment", "author", key, "updateauthor", key, "body", body,
      "level", null, "rolelevel", null, "created", now, "updated", now);
    return getCommentById(id);
  }

  // The data counts the watchers of an issue without naming them.
  @Override
  public Collection<String> getWatcherUserKeys(Issue issue) {
    return Collections.emptyList();
  }

  @Override
  public void startWatching(ApplicationUser user, Issue issue) {
    // Only a count is kept, so the same user watching twice adds two, while Jira records each
    // watcher once.
    HostIssue hostIssue = myData.myIssues.get(issue.getId());
    if (hostIssue != null) hostIssue.myWatches++;
  }

  /** Every renderer shows the text as it is, escaped, with its line breaks. */
  @Override
  public JiraRendererPlugin getRendererForType(String rendererType) {
    return (value, context) -> value == null ? "" : StringEscapeUtils.escapeHtml4(value).replace("\n", "<br/>");
  }

  @Override
  public String getRenderedContent(String rendererType, String value, IssueRenderContext context) {
    return getRendererForType(rendererType).render(value, context);
  }

  /** Parameters of an issue create, update or transition: values by field id; the stand-in changes only the fields given. */
  static class Input implements IssueInputParameters {
    final Map<String, String[]> myValues = new LinkedHashMap<>();

    @Override
    public IssueInputParameters setSummary(String summary) {
      myValues.put("summary", new String[] {summary});
      return this;
    }

    @Override
    public IssueInputParameters setProjectId(Long projectId) {
      myValues.put("pid", new String[] {String.valueOf(projectId)});
      return this;
    }

    @Override
    public IssueInputParameters setIssueTypeId(String issueTypeId) {
      myValues.put("issuetype", new String[] {issueTypeId});
      return this;
    }

    @Override
    public IssueInputParameters setDescription(String description) {
      myValues.put("description", new String[] {description == null ? "" : description});
      return this;
    }

    @Override
    public IssueInputParameters setPriorityId(String priorityId) {
      myValues.put("priority", new String[] {priorityId});
      return this;
    }

    @Override
    public IssueInputParameters setAssigneeId(String assigneeId) {
      myValues.put("assignee", new String[] {assigneeId == null ? "" : assigneeId});
      return this;
    }

    @Override
    public IssueInputParameters setReporterId(String reporterId) {
      myValues.put("reporter", new String[] {reporterId == null ? "" : reporterId});
      return this;
    }

    @Override
    public IssueInputParameters setComponentIds(Long... componentIds) {
      myValues.put("components", Stream.of(componentIds).map(String::valueOf).toArray(String[]::new));
      return this;
    }

    /** The status comes from the transition; this one is not read. */
    @Override
    public IssueInputParameters setStatusId(String statusId) {
      return this;
    }

    @Override
    public IssueInputParameters setFixVersionIds(Long... fixVersionIds) {
      myValues.put("fixVersions", Stream.of(fixVersionIds).map(String::valueOf).toArray(String[]::new));
      return this;
    }

    @Override
    public IssueInputParameters setAffectedVersionIds(Long... affectedVersionIds) {
      myValues.put("versions", Stream.of(affectedVersionIds).map(String::valueOf).toArray(String[]::new));
      return this;
    }

    @Override
    public IssueInputParameters addCustomFieldValue(String customFieldId, String... values) {
      myValues.put(customFieldId, values);
      return this;
    }

    /**
     * Both flags are ignored: a field left out always keeps its value, while Jira clears such
     * fields when retaining is turned off.
     */
    @Override
    public void setRetainExistingValuesWhenParameterNotProvided(boolean retain, boolean applyDefaultValues) {
    }
  }
}
