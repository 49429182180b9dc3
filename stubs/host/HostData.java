// Stand-in for the Jira host: the in-memory data of the host, read from a JSON data file.
package host;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.*;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.roles.ProjectRole;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import org.codehaus.jackson.JsonNode;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jetbrains.annotations.Nullable;
import org.ofbiz.core.entity.GenericValue;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * The data file is a JSON object with the lists "users", "groups", "roles", "issueTypes", "statuses", "priorities",
 * "resolutions", "categories", "projects", "workflows", "linkTypes", "customFields", "filters" and "issues", the
 * permission maps "globalPermissions" and "projectPermissions", and the map "properties" of application
 * properties (see stubs/host/sample-data.json). Things refer to each other by id, key or name.
 */
public class HostData {
  public static final String BASE_URL = "http://127.0.0.1:2990/jira";
  private static final Map<String, Supplier<CustomFieldType<?, ?>>> BUILT_IN_TYPES = new HashMap<>();
  static {
    for (Supplier<CustomFieldType<?, ?>> type : Arrays.<Supplier<CustomFieldType<?, ?>>>asList(CascadingSelectCFType::new,
      DateCFType::new, DateTimeCFType::new, GenericTextCFType::new, LabelsCFType::new, MultiGroupCFType::new, MultiSelectCFType::new,
      MultiUserCFType::new, NumberCFType::new, ProjectCFType::new, SelectCFType::new, URLCFType::new, UserCFType::new,
      () -> new VersionCFType(true)))
    {
      BUILT_IN_TYPES.put(type.get().getKey(), type);
    }
  }

  private final AtomicLong myNextId = new AtomicLong(10000);
  final Map<String, String> myProperties = new ConcurrentHashMap<>();
  final Map<String, HostUser> myUsers = new LinkedHashMap<>();
  final Map<String, Group> myGroups = new LinkedHashMap<>();
  /** Group name to the keys of its members. */
  final Map<String, Set<String>> myMembers = new HashMap<>();
  /** Global permission key to the groups that have it ("anyone" for all). */
  final Map<String, Set<String>> myGlobalPermissions = new HashMap<>();
  /** Project permission key to its holders: "anyone", "lead", "user:KEY", "group:NAME" or "role:NAME". */
  final Map<String, List<String>> myProjectPermissions = new HashMap<>();
  final Map<Long, Role> myRoles = new LinkedHashMap<>();
  final Map<String, HostConstant> myIssueTypes = new LinkedHashMap<>();
  final Map<String, HostConstant> myStatuses = new LinkedHashMap<>();
  final Map<String, HostConstant> myPriorities = new LinkedHashMap<>();
  final Map<String, HostConstant> myResolutions = new LinkedHashMap<>();
  final Map<Long, HostProject.Constant> myCategories = new LinkedHashMap<>();
  final Map<Long, HostProject> myProjects = new LinkedHashMap<>();
  final Map<Long, HostProject.Constant> myVersions = new LinkedHashMap<>();
  final Map<Long, HostProject.Constant> myComponents = new LinkedHashMap<>();
  final List<HostWorkflow> myWorkflows = new ArrayList<>();
  final Map<Long, LinkType> myLinkTypes = new LinkedHashMap<>();
  final List<Link> myLinks = new CopyOnWriteArrayList<>();
  final Map<Long, HostCustomField> myCustomFields = new ConcurrentHashMap<>();
  final List<Filter> myFilters = new ArrayList<>();
  final Map<Long, HostIssue> myIssues = new ConcurrentSkipListMap<>();
  /** Rows of the entities "Action" (comments), "Worklog", "ChangeGroup" and "ChangeItem". */
  final Map<String, List<GenericValue>> myEntities = new ConcurrentHashMap<>();

  public HostData(JsonNode root) {
    myProperties.put("jira.baseurl", BASE_URL);
    myProperties.put("jira.title", "Jira");
    myProperties.put("jira.version", "8.20.0");
    myProperties.put("jira.avatar.user.anonymous.id", "10123");
    myProperties.put("jira.option.allowsubtasks", "true");
    myProperties.put("jira.option.allowattachments", "true");
    myProperties.put("jira.timetracking.hours.per.day", "8");
    myProperties.put("jira.timetracking.days.per.week", "5");
    for (Iterator<Map.Entry<String, JsonNode>> it = root.path("properties").getFields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> e = it.next();
      myProperties.put(e.getKey(), e.getValue().asText());
    }
    for (JsonNode n : root.path("users")) {
      String name = text(n, "name");
      HostUser user = new HostUser(text(n, "key") != null ? text(n, "key") : name, name,
        text(n, "displayName") != null ? text(n, "displayName") : name, text(n, "email"), n.path("active").asBoolean(true));
      myUsers.put(user.getKey(), user);
    }
    for (JsonNode n : root.path("groups")) {
      String name = text(n, "name");
      myGroups.put(name, () -> name);
      Set<String> members = myMembers.computeIfAbsent(name, k -> new LinkedHashSet<>());
      for (String member : texts(n.path("members"))) {
        if (user(member) != null) members.add(user(member).getKey());
      }
    }
    for (Iterator<Map.Entry<String, JsonNode>> it = root.path("globalPermissions").getFields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> e = it.next();
      myGlobalPermissions.put(e.getKey(), new HashSet<>(texts(e.getValue())));
    }
    for (Iterator<Map.Entry<String, JsonNode>> it = root.path("projectPermissions").getFields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> e = it.next();
      myProjectPermissions.put(e.getKey(), texts(e.getValue()));
    }
    for (JsonNode n : root.path("roles")) {
      Role role = new Role(id(n), text(n, "name"), text(n, "description"));
      myRoles.put(role.getId(), role);
    }
    readConstants(root.path("issueTypes"), myIssueTypes);
    readConstants(root.path("statuses"), myStatuses);
    readConstants(root.path("priorities"), myPriorities);
    readConstants(root.path("resolutions"), myResolutions);
    for (JsonNode n : root.path("categories")) {
      HostProject.Constant c = new HostProject.Constant(id(n), text(n, "name"), text(n, "description"), null, null, null, null, false, false);
      myCategories.put(c.getId(), c);
    }
    for (JsonNode n : root.path("projects")) {
      readProject(n);
    }
    for (JsonNode n : root.path("workflows")) {
      readWorkflow(n);
    }
    for (JsonNode n : root.path("linkTypes")) {
      LinkType type = new LinkType(id(n), text(n, "name"), n.path("system").asBoolean());
      myLinkTypes.put(type.getId(), type);
    }
    for (JsonNode n : root.path("customFields")) {
      CustomFieldType<?, ?> builtIn = builtInType(text(n, "type"));
      HostCustomField field = new HostCustomField(this, id(n), text(n, "name"), text(n, "description"), text(n, "type"),
        builtIn != null ? builtIn : unknownType(text(n, "type")));
      long sequence = 0;
      for (String option : texts(n.path("options"))) {
        field.myOptions.add(new HostCustomField.Opt(nextId(), option, sequence++, null));
      }
      myCustomFields.put(field.getIdAsLong(), field);
    }
    for (JsonNode n : root.path("filters")) {
      myFilters.add(new Filter(id(n), text(n, "name"), text(n, "owner"), text(n, "jql"), n.path("shared").asBoolean()));
    }
    for (JsonNode n : root.path("issues")) {
      String key = text(n, "key");
      HostIssue issue = new HostIssue(this, id(n), key, project(key.substring(0, key.lastIndexOf('-'))));
      myIssues.put(issue.getId(), issue);
    }
    // issues refer to each other, so their fields are read once all exist
    for (JsonNode n : root.path("issues")) {
      readIssue(n, issue(text(n, "key")));
    }
  }

  @Nullable
  static CustomFieldType<?, ?> builtInType(String key) {
    Supplier<CustomFieldType<?, ?>> type = BUILT_IN_TYPES.get(key);
    return type == null ? null : type.get();
  }

  /** A type the host has no class for, such as another app's; it only has its key. */
  static CustomFieldType<?, ?> unknownType(String key) {
    return () -> key;
  }

  private void readConstants(JsonNode list, Map<String, HostConstant> target) {
    long sequence = 0;
    for (JsonNode n : list) {
      HostConstant c = new HostConstant(text(n, "id"), text(n, "name"), text(n, "description"), sequence++, text(n, "icon"),
        () -> myProperties.get("jira.baseurl"), n.path("subtask").asBoolean(), HostConstant.category(text(n, "category")));
      target.put(c.getId(), c);
    }
  }

  private void readProject(JsonNode n) {
    HostProject.Constant category = n.has("category") ? myCategories.get(n.path("category").asLong()) : null;
    HostProject p = new HostProject(id(n), text(n, "key"), text(n, "name"), text(n, "description"), user(text(n, "lead")),
      category, n.path("archived").asBoolean());
    myProjects.put(p.getId(), p);
    for (JsonNode c : n.path("components")) {
      HostProject.Constant component = new HostProject.Constant(id(c), text(c, "name"), text(c, "description"), p, null, null, null, false, false);
      p.myComponents.add(component);
      myComponents.put(component.getId(), component);
    }
    long sequence = 0;
    for (JsonNode v : n.path("versions")) {
      HostProject.Constant version = new HostProject.Constant(id(v), text(v, "name"), text(v, "description"), p, sequence++,
        timestamp(text(v, "startDate")), timestamp(text(v, "releaseDate")), v.path("released").asBoolean(), v.path("archived").asBoolean());
      p.myVersions.add(version);
      myVersions.put(version.getId(), version);
    }
    for (Iterator<Map.Entry<String, JsonNode>> it = n.path("roles").getFields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> e = it.next();
      Role role = myRoles.values().stream().filter(r -> r.getName().equals(e.getKey())).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("no role " + e.getKey()));
      p.myRoleActors.put(role.getId(), texts(e.getValue()));
    }
  }

  private void readWorkflow(JsonNode n) {
    List<Status> statuses = new ArrayList<>();
    for (String s : texts(n.path("statuses"))) {
      statuses.add(constant(myStatuses, s));
    }
    HostWorkflow wf = new HostWorkflow(text(n, "name"), new HashSet<>(texts(n.path("projects"))), statuses);
    for (JsonNode t : n.path("transitions")) {
      List<Status> from = new ArrayList<>();
      for (String s : texts(t.path("from"))) {
        from.add(constant(myStatuses, s));
      }
      ActionDescriptor action = wf.addTransition((int) t.path("id").asLong(), text(t, "name"), text(t, "view"), from,
        constant(myStatuses, text(t, "to")));
      // a validator names its workflow-validator module and gives the arguments it is stored with
      for (JsonNode v : t.path("validators")) {
        ValidatorDescriptor validator = new ValidatorDescriptor();
        validator.setType("class");
        validator.getArgs().put("full.module.key", text(v, "module"));
        validator.getArgs().put("class.name", validatorClass(text(v, "module")));
        for (Iterator<Map.Entry<String, JsonNode>> it = v.path("args").getFields(); it.hasNext(); ) {
          Map.Entry<String, JsonNode> e = it.next();
          validator.getArgs().put(e.getKey(), e.getValue().asText());
        }
        action.getValidators().add(validator);
      }
    }
    myWorkflows.add(wf);
  }

  /** The validator class of the plug-in's workflow-validator module of that complete key, which the host stores with it. */
  private static String validatorClass(String moduleKey) {
    try {
      Element root = PluginHost.descriptor();
      for (Element e : PluginHost.elements(root, "workflow-validator")) {
        if (moduleKey.equals(root.attributeValue("key") + ":" + e.attributeValue("key"))) return e.elementTextTrim("validator-class");
      }
    } catch (IOException | DocumentException e) {
      throw new IllegalStateException("cannot read atlassian-plugin.xml", e);
    }
    throw new IllegalArgumentException("no workflow validator " + moduleKey);
  }

  private void readIssue(JsonNode n, HostIssue issue) {
    issue.myType = constant(myIssueTypes, text(n, "type"));
    issue.myStatus = constant(myStatuses, text(n, "status"));
    issue.myPriority = constant(myPriorities, text(n, "priority"));
    issue.myResolution = constant(myResolutions, text(n, "resolution"));
    issue.mySummary = text(n, "summary");
    issue.myDescription = text(n, "description");
    issue.myEnvironment = text(n, "environment");
    issue.myAssignee = user(text(n, "assignee"));
    issue.myReporter = user(text(n, "reporter"));
    issue.myCreator = n.has("creator") ? user(text(n, "creator")) : issue.myReporter;
    issue.myCreated = n.has("created") ? timestamp(text(n, "created")) : new Timestamp(System.currentTimeMillis());
    issue.myUpdated = n.has("updated") ? timestamp(text(n, "updated")) : issue.myCreated;
    issue.myDueDate = timestamp(text(n, "due"));
    issue.myResolutionDate = timestamp(text(n, "resolved"));
    issue.myOriginalEstimate = n.has("originalEstimate") ? n.path("originalEstimate").asLong() : null;
    issue.myEstimate = n.has("estimate") ? n.path("estimate").asLong() : null;
    issue.myTimeSpent = n.has("timeSpent") ? n.path("timeSpent").asLong() : null;
    issue.myVotes = n.path("votes").asLong();
    issue.myWatches = n.path("watches").asLong();
    for (String label : texts(n.path("labels"))) {
      issue.myLabels.add(new Label(label));
    }
    for (String c : texts(n.path("components"))) {
      issue.myComponents.add(projectConstant(issue.myProject.myComponents, c));
    }
    for (String v : texts(n.path("fixVersions"))) {
      issue.myFixVersions.add(projectConstant(issue.myProject.myVersions, v));
    }
    for (String v : texts(n.path("affectedVersions"))) {
      issue.myAffectedVersions.add(projectConstant(issue.myProject.myVersions, v));
    }
    for (Iterator<Map.Entry<String, JsonNode>> it = n.path("customFields").getFields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> e = it.next();
      HostCustomField field = customField(e.getKey());
      issue.myCustomValues.put(field.getIdAsLong(), field.toValue(texts(e.getValue())));
    }
    if (n.has("parent")) {
      issue.myParentId = issue(text(n, "parent")).getId();
      myLinkTypes.values().stream().filter(LinkType::isSubTaskLinkType).findFirst()
        .ifPresent(t -> myLinks.add(new Link(nextId(), t.getId(), issue.myParentId, issue.getId(), null)));
    }
    for (JsonNode l : n.path("links")) {
      myLinks.add(new Link(nextId(), linkType(text(l, "type")).getId(), issue.getId(), issue(text(l, "to")).getId(), null));
    }
    for (JsonNode c : n.path("comments")) {
      Timestamp created = timestamp(text(c, "created"));
      addRow("Action", "id", id(c), "issue", issue.getId(), "type", "comment", "author", userKey(text(c, "author")),
        "updateauthor", userKey(text(c, "author")), "body", text(c, "body"), "level", text(c, "group"),
        "rolelevel", c.has("role") ? c.path("role").asLong() : null, "created", created, "updated", created);
    }
    for (JsonNode w : n.path("worklogs")) {
      Timestamp started = timestamp(text(w, "started"));
      addRow("Worklog", "id", id(w), "issue", issue.getId(), "author", userKey(text(w, "author")),
        "updateauthor", userKey(text(w, "author")), "body", text(w, "comment"), "startdate", started,
        "timeworked", w.path("timeSpent").asLong(), "created", started, "updated", started);
    }
    for (JsonNode h : n.path("history")) {
      Long group = id(h);
      addRow("ChangeGroup", "id", group, "issue", issue.getId(), "author", userKey(text(h, "author")),
        "created", timestamp(text(h, "created")));
      for (JsonNode i : h.path("items")) {
        addRow("ChangeItem", "id", nextId(), "group", group, "fieldtype", i.has("fieldType") ? text(i, "fieldType") : "jira",
          "field", text(i, "field"), "oldvalue", text(i, "from"), "oldstring", text(i, "fromString"),
          "newvalue", text(i, "to"), "newstring", text(i, "toString"));
      }
    }
  }

  private String userKey(String keyOrName) {
    HostUser user = user(keyOrName);
    return user == null ? keyOrName : user.getKey();
  }

  /** Adds a row of the entity, given as field names and values in turn. */
  GenericValue addRow(String entity, Object... fieldsAndValues) {
    Map<String, Object> fields = new LinkedHashMap<>();
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      fields.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
    }
    GenericValue row = new GenericValue(entity, fields);
    myEntities.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>()).add(row);
    return row;
  }

  long nextId() {
    return myNextId.incrementAndGet();
  }

  /** The "id" of the node, or a new one; new ids never meet those of the file. */
  private Long id(JsonNode n) {
    if (!n.has("id")) return nextId();
    long id = n.path("id").asLong();
    myNextId.accumulateAndGet(id, Math::max);
    return id;
  }

  @Nullable
  static String text(JsonNode n, String field) {
    JsonNode v = n.path(field);
    return v.isMissingNode() || v.isNull() ? null : v.asText();
  }

  /** The texts of an array, or of a single value. */
  static List<String> texts(JsonNode n) {
    List<String> r = new ArrayList<>();
    if (n.isArray()) {
      for (JsonNode e : n) {
        r.add(e.asText());
      }
    } else if (!n.isMissingNode() && !n.isNull()) {
      r.add(n.asText());
    }
    return r;
  }

  /** An ISO date ("2024-01-31", in the host's time zone) or date and time ("2024-01-31T10:00:00Z"). */
  @Nullable
  static Timestamp timestamp(String text) {
    if (text == null) return null;
    if (text.length() == 10) return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
    return Timestamp.from(OffsetDateTime.parse(text).toInstant());
  }

  @Nullable
  HostUser user(String keyOrName) {
    if (keyOrName == null) return null;
    HostUser user = myUsers.get(keyOrName);
    return user != null ? user : myUsers.values().stream().filter(u -> u.getName().equalsIgnoreCase(keyOrName)).findFirst().orElse(null);
  }

  @Nullable
  Group group(String name) {
    return myGroups.get(name);
  }

  @Nullable
  HostProject project(String idOrKey) {
    return myProjects.values().stream()
      .filter(p -> p.getId().toString().equals(idOrKey) || p.getKey().equalsIgnoreCase(idOrKey)).findFirst().orElse(null);
  }

  @Nullable
  HostProject.Constant version(String idOrName) {
    return myVersions.values().stream()
      .filter(v -> v.getId().toString().equals(idOrName) || v.getName().equals(idOrName)).findFirst().orElse(null);
  }

  private static HostProject.Constant projectConstant(List<HostProject.Constant> list, String idOrName) {
    return list.stream().filter(c -> c.getId().toString().equals(idOrName) || c.getName().equals(idOrName)).findFirst()
      .orElseThrow(() -> new IllegalArgumentException("no version or component " + idOrName));
  }

  /** The constant with the id or name; null for null. */
  @Nullable
  static HostConstant constant(Map<String, HostConstant> constants, String idOrName) {
    if (idOrName == null) return null;
    HostConstant c = constants.get(idOrName);
    if (c == null) c = constants.values().stream().filter(k -> k.getName().equalsIgnoreCase(idOrName)).findFirst().orElse(null);
    if (c == null) throw new IllegalArgumentException("no issue constant " + idOrName);
    return c;
  }

  @Nullable
  HostIssue issue(String idOrKey) {
    if (idOrKey == null) return null;
    for (HostIssue issue : myIssues.values()) {
      if (issue.getKey().equalsIgnoreCase(idOrKey) || issue.getId().toString().equals(idOrKey)) return issue;
    }
    return null;
  }

  HostCustomField customField(String idOrName) {
    String id = idOrName.startsWith("customfield_") ? idOrName.substring(12) : idOrName;
    return myCustomFields.values().stream().filter(f -> f.getIdAsLong().toString().equals(id) || f.getName().equalsIgnoreCase(idOrName))
      .findFirst().orElseThrow(() -> new IllegalArgumentException("no custom field " + idOrName));
  }

  LinkType linkType(String idOrName) {
    return myLinkTypes.values().stream().filter(t -> t.getId().toString().equals(idOrName) || t.getName().equalsIgnoreCase(idOrName))
      .findFirst().orElseThrow(() -> new IllegalArgumentException("no link type " + idOrName));
  }

  public static class Role implements ProjectRole {
    private final Long myId;
    private final String myName;
    private final String myDescription;

    Role(Long id, String name, String description) {
      myId = id;
      myName = name;
      myDescription = description;
    }

    @Override
    public Long getId() {
      return myId;
    }

    @Override
    public String getName() {
      return myName;
    }

    @Override
    public String getDescription() {
      return myDescription;
    }
  }

  public static class LinkType implements IssueLinkType {
    /** The host's name of the link type between a parent issue and its sub-tasks. */
    static final String SUB_TASK = "jira_subtask_link";
    private final Long myId;
    private final String myName;
    private final boolean mySystem;

    LinkType(Long id, String name, boolean system) {
      myId = id;
      myName = name;
      mySystem = system;
    }

    @Override
    public Long getId() {
      return myId;
    }

    @Override
    public String getName() {
      return myName;
    }

    @Override
    public boolean isSystemLinkType() {
      // Here a link type counts as system by a flag from the data file or by its name. Jira
      // decides both checks by the type's style instead: a style starting with "jira_" makes a
      // system type, and the style "jira_subtask" makes the sub-task type.
      return mySystem || isSubTaskLinkType();
    }

    @Override
    public boolean isSubTaskLinkType() {
      return SUB_TASK.equals(myName);
    }
  }

  public static class Link implements IssueLink {
    private final Long myId;
    private final Long myTypeId;
    private final Long mySourceId;
    private final Long myDestinationId;
    private final Long mySequence;

    Link(Long id, Long typeId, Long sourceId, Long destinationId, Long sequence) {
      myId = id;
      myTypeId = typeId;
      mySourceId = sourceId;
      myDestinationId = destinationId;
      mySequence = sequence;
    }

    @Override
    public Long getId() {
      return myId;
    }

    @Override
    public Long getLinkTypeId() {
      return myTypeId;
    }

    @Override
    public Long getSourceId() {
      return mySourceId;
    }

    @Override
    public Long getDestinationId() {
      return myDestinationId;
    }

    @Override
    public Long getSequence() {
      return mySequence;
    }
  }

  static class Filter {
    final Long myId;
    final String myName;
    final String myOwner;
    final String myJql;
    /** Whether all users may see it, else only its owner. */
    final boolean myShared;

    Filter(Long id, String name, String owner, String jql, boolean shared) {
      myId = id;
      myName = name;
      myOwner = owner;
      myJql = jql;
      myShared = shared;
    }
  }
}
