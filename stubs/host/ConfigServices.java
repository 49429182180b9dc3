// Stand-in for the Jira host: projects, versions, issue constants, fields, field layouts, workflows and application properties of the in-memory data.
package host;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.fields.AbstractDurationSystemField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DateField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.VotesSystemField;
import com.atlassian.jira.issue.fields.WatchesSystemField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.net.URI;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ConfigServices implements ProjectManager, VersionManager, ConstantsManager, SubTaskManager, CustomFieldManager,
  FieldManager, WorkflowManager, ApplicationProperties, com.atlassian.sal.api.ApplicationProperties, ProjectService, JiraHome,
  PluginSettingsFactory, AvatarService, AvatarManager, JiraBaseUrls, FieldLayoutManager, FieldVisibilityManager, CustomFieldInputHelper,
  ManagedConfigurationItemService, ProjectComponentManager, OptionsManager
{
  /** The system fields by id, with their names and how to read them from an issue. */
  static final Map<String, SystemField> SYSTEM_FIELDS = new LinkedHashMap<>();
  static {
    for (SystemField f : Arrays.asList(new SystemField("issuekey", "Key", Issue::getKey),
      new SystemField("project", "Project", Issue::getProjectObject), new SystemField("issuetype", "Issue Type", Issue::getIssueType),
      new SystemField("summary", "Summary", Issue::getSummary), new SystemField("description", "Description", Issue::getDescription),
      new SystemField("environment", "Environment", Issue::getEnvironment), new SystemField("status", "Status", Issue::getStatus),
      new SystemField("priority", "Priority", Issue::getPriority), new SystemField("resolution", "Resolution", Issue::getResolution),
      new SystemField("assignee", "Assignee", Issue::getAssignee), new SystemField("reporter", "Reporter", Issue::getReporter),
      new SystemField("creator", "Creator", Issue::getCreator), new DateSystemField("created", "Created", Issue::getCreated),
      new DateSystemField("updated", "Updated", Issue::getUpdated), new DateSystemField("duedate", "Due Date", Issue::getDueDate),
      new DateSystemField("resolutiondate", "Resolved", Issue::getResolutionDate),
      new SystemField("components", "Component/s", Issue::getComponents),
      new SystemField("fixVersions", "Fix Version/s", Issue::getFixVersions),
      new SystemField("versions", "Affects Version/s", Issue::getAffectedVersions),
      new SystemField("labels", "Labels", Issue::getLabels), new VotesField("votes", "Votes", Issue::getVotes),
      new WatchesField("watches", "Watchers", Issue::getWatches),
      new DurationField("timeoriginalestimate", "Original Estimate", Issue::getOriginalEstimate),
      new DurationField("timeestimate", "Remaining Estimate", Issue::getEstimate),
      new DurationField("timespent", "Time Spent", Issue::getTimeSpent),
      new SystemField("parent", "Parent", issue -> ((HostIssue) issue).getParent())))
    {
      SYSTEM_FIELDS.put(f.getId(), f);
    }
  }

  private final HostData myData;
  private final UserServices myUsers;
  private final Map<String, Object> mySettings = new HashMap<>();
  private final Map<String, ManagedConfigurationItem> myManagedItems = new ConcurrentHashMap<>();

  public ConfigServices(HostData data, UserServices users) {
    myData = data;
    myUsers = users;
  }

  @Override
  public List<Project> getProjectObjects() {
    return new ArrayList<>(myData.myProjects.values());
  }

  @Override
  public Project getProjectObj(Long id) {
    return myData.myProjects.get(id);
  }

  @Override
  public Project getProjectObjByKey(String key) {
    return myData.myProjects.values().stream().filter(p -> p.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
  }

  @Override
  public Version getVersion(Long id) {
    return myData.myVersions.get(id);
  }

  @Override
  public List<Version> getVersions(Long projectId) {
    HostProject project = myData.myProjects.get(projectId);
    return project == null ? new ArrayList<>() : new ArrayList<>(project.myVersions);
  }

  @Override
  public Status getStatus(String id) {
    return myData.myStatuses.get(id);
  }

  @Override
  public Resolution getResolution(String id) {
    return myData.myResolutions.get(id);
  }

  @Override
  public Priority getPriorityObject(String id) {
    return myData.myPriorities.get(id);
  }

  @Override
  public IssueType getIssueType(String id) {
    return myData.myIssueTypes.get(id);
  }

  @Override
  public ProjectComponent getProjectComponent(Long projectComponentId) {
    return myData.myComponents.get(projectComponentId);
  }

  @Override
  public Option findByOptionId(Long optionId) {
    return myData.myCustomFields.values().stream().flatMap(f -> f.myOptions.stream())
      .filter(o -> o.getOptionId().equals(optionId)).findFirst().orElse(null);
  }

  @Override
  public Options getOptions(FieldConfig fieldConfig) {
    class OptionList extends ArrayList<Option> implements Options {
    }
    // Options are kept on the custom field itself and not on its configuration, so every
    // configuration of one field gets the same list here. In the host each field configuration has
    // its own options.
    OptionList r = new OptionList();
    ((HostCustomField) fieldConfig.getCustomField()).myOptions.stream().filter(o -> o.getParentOption() == null)
      .sorted(Comparator.comparing(Option::getSequence)).forEach(r::add);
    return r;
  }

  @Override
  public Collection<IssueType> getAllIssueTypeObjects() {
    return new ArrayList<>(myData.myIssueTypes.values());
  }

  @Override
  public Collection<IssueType> getSubTaskIssueTypeObjects() {
    return myData.myIssueTypes.values().stream().filter(HostConstant::isSubTask).collect(Collectors.toList());
  }

  @Override
  public Collection<Status> getStatuses() {
    return new ArrayList<>(myData.myStatuses.values());
  }

  @Override
  public Collection<Priority> getPriorities() {
    return new ArrayList<>(myData.myPriorities.values());
  }

  @Override
  public Collection<Resolution> getResolutions() {
    return new ArrayList<>(myData.myResolutions.values());
  }

  @Override
  public boolean isSubTasksEnabled() {
    return getOption("jira.option.allowsubtasks");
  }

  @Override
  public List<CustomField> getCustomFieldObjects() {
    return myData.myCustomFields.values().stream().sorted(Comparator.comparing(CustomField::getIdAsLong)).collect(Collectors.toList());
  }

  @Override
  public CustomField getCustomFieldObject(Long id) {
    return id == null ? null : myData.myCustomFields.get(id);
  }

  @Override
  public Collection<CustomField> getCustomFieldObjectsByName(String name) {
    return getCustomFieldObjects().stream().filter(f -> f.getName().equals(name)).collect(Collectors.toList());
  }

  /** A built-in type, or the module of a plug-in with this complete key; null if there is none. */
  @Override
  public CustomFieldType<?, ?> getCustomFieldType(String key) {
    CustomFieldType<?, ?> builtIn = HostData.builtInType(key);
    return builtIn != null ? builtIn : (CustomFieldType<?, ?>) pluginModule(key);
  }

  @Override
  public CustomFieldSearcher getCustomFieldSearcher(String key) {
    return (CustomFieldSearcher) pluginModule(key);
  }

  private static Object pluginModule(String key) {
    PluginAccessor plugins = ComponentAccessor.getComponent(PluginAccessor.class);
    ModuleDescriptor<?> descriptor = plugins == null ? null : plugins.getPluginModule(key);
    return descriptor == null ? null : descriptor.getModule();
  }

  @Override
  public CustomField createCustomField(String name, String description, CustomFieldType fieldType, CustomFieldSearcher searcher,
    List<IssueContext> contexts, List<IssueType> issueTypes)
  {
    // The contexts and issue types are ignored here: the field gets no configuration scheme and
    // applies to every project and issue type. The host builds a configuration scheme from these
    // arguments.
    HostCustomField field = new HostCustomField(myData, myData.nextId(), name, description, fieldType.getKey(), fieldType);
    if (searcher != null) searcher.init(field);
    field.mySearcher = searcher;
    myData.myCustomFields.put(field.getIdAsLong(), field);
    return field;
  }

  @Override
  public void removeCustomField(CustomField field) {
    myData.myCustomFields.remove(field.getIdAsLong());
    for (HostIssue issue : myData.myIssues.values()) {
      issue.myCustomValues.remove(field.getIdAsLong());
    }
  }

  @Override
  public Field getField(String id) {
    if (id == null) return null;
    return isCustomFieldId(id) ? myData.myCustomFields.get(Long.valueOf(id.substring(12))) : SYSTEM_FIELDS.get(id);
  }

  @Override
  public boolean isCustomFieldId(String id) {
    return id != null && id.matches("customfield_\\d+");
  }

  @Override
  public Set<NavigableField> getAllAvailableNavigableFields() {
    Set<NavigableField> fields = new LinkedHashSet<>(SYSTEM_FIELDS.values());
    fields.addAll(getCustomFieldObjects());
    return fields;
  }

  @Override
  public Collection<JiraWorkflow> getActiveWorkflows() {
    return new ArrayList<>(myData.myWorkflows);
  }

  @Override
  public JiraWorkflow getWorkflow(Issue issue) {
    // The workflow is chosen only by project: the first listed workflow whose project keys are
    // empty or contain the issue's project key. The issue type plays no part here, while the host
    // picks the workflow through the project's workflow scheme by issue type.
    return myData.myWorkflows.stream()
      .filter(wf -> wf.myProjectKeys.isEmpty() || wf.myProjectKeys.contains(issue.getProjectObject().getKey())).findFirst().orElse(null);
  }

  @Override
  public String getString(String key) {
    return myData.myProperties.get(key);
  }

  @Override
  public String getDefaultBackedString(String key) {
    // This stub has no layer of default properties, so this gives the same value as getString. In
    // the host a key without a stored value falls back to the shipped default properties.
    return getString(key);
  }

  @Override
  public void setString(String key, String value) {
    if (value == null) myData.myProperties.remove(key);
    else myData.myProperties.put(key, value);
  }

  @Override
  public Collection<String> getStringsWithPrefix(String prefix) {
    return myData.myProperties.keySet().stream().filter(k -> k.startsWith(prefix)).sorted().collect(Collectors.toList());
  }

  @Override
  public boolean getOption(String key) {
    return "true".equals(getString(key));
  }

  @Override
  public String getBaseUrl() {
    return getString("jira.baseurl");
  }

  @Override
  public String getBaseUrl(UrlMode urlMode) {
    return urlMode == UrlMode.RELATIVE ? URI.create(getBaseUrl()).getPath() : getBaseUrl();
  }

  @Override
  public String getVersion() {
    return getString("jira.version");
  }

  @Override
  public ServiceOutcome<List<Project>> getAllProjectsForAction(ApplicationUser user, ProjectAction action) {
    boolean admin = myUsers.hasPermission(GlobalPermissionKey.ADMINISTER, user);
    List<Project> projects = myData.myProjects.values().stream().filter(p -> {
      boolean browse = myUsers.hasPermission(ProjectPermissions.BROWSE_PROJECTS, p, user);
      boolean administer = admin || myUsers.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, p, user);
      return action == ProjectAction.VIEW_ISSUES ? browse : action == ProjectAction.VIEW_PROJECT ? browse || administer : administer;
    }).collect(Collectors.toList());
    return outcome(projects);
  }

  static <T> ServiceOutcome<T> outcome(T value) {
    return new ServiceOutcome<T>() {
      @Override
      public T get() {
        return value;
      }

      @Override
      public boolean isValid() {
        return true;
      }

      @Override
      public ErrorCollection getErrorCollection() {
        return new SimpleErrorCollection();
      }
    };
  }

  /** The export folder of the home, made if it is not there yet, as the host's home holds one. */
  @Override
  public File getExportDirectory() {
    return homeFolder("export");
  }

  @Override
  public File getLogDirectory() {
    return homeFolder("log");
  }

  private static File homeFolder(String name) {
    // The home is the host.home system property or, without it, a jira-home folder in the JVM's
    // temporary folder, and not a configured Jira home.
    File dir = new File(System.getProperty("host.home", new File(System.getProperty("java.io.tmpdir"), "jira-home").getPath()), name);
    dir.mkdirs();
    return dir;
  }

  @Override
  public PluginSettings createGlobalSettings() {
    return key -> {
      synchronized (mySettings) {
        return mySettings.remove(key);
      }
    };
  }

  @Override
  public URI getProjectAvatarURL(Project project, Avatar.Size size) {
    return URI.create(getBaseUrl() + "/secure/projectavatar?pid=" + project.getId() + "&size=" + size.name().toLowerCase(Locale.ROOT));
  }

  @Override
  public Long getAnonymousAvatarId() {
    return Long.valueOf(getString("jira.avatar.user.anonymous.id"));
  }

  @Override
  public String baseUrl() {
    return getBaseUrl();
  }

  @Override
  public String restApi2BaseUrl() {
    return getBaseUrl() + "/rest/api/2/";
  }

  /** The same layout for all issues: the wiki renderer for the long texts, plain text for the rest. */
  @Override
  public FieldLayout getFieldLayout(Issue issue) {
    return fieldId -> () -> Arrays.asList("description", "environment", "comment").contains(fieldId) ? "atlassian-wiki-renderer"
      : "jira-text-renderer";
  }

  @Override
  public ManagedConfigurationItem getManagedCustomField(CustomField customField) {
    return myManagedItems.getOrDefault(customField.getId(),
      new ManagedConfigurationItem(customField.getId(), false, ConfigurationItemAccessLevel.ADMIN));
  }

  @Override
  public ServiceOutcome<ManagedConfigurationItem> updateManagedConfigurationItem(ManagedConfigurationItem item) {
    myManagedItems.put(item.getItemId(), item);
    return outcome(item);
  }

  /** The system fields of the kinds that the plug-in tells apart by their type. */
  static class DateSystemField extends SystemField implements DateField {
    DateSystemField(String id, String name, Function<Issue, Object> value) {
      super(id, name, value);
    }
  }

  static class DurationField extends SystemField implements AbstractDurationSystemField {
    DurationField(String id, String name, Function<Issue, Object> value) {
      super(id, name, value);
    }
  }

  static class VotesField extends SystemField implements VotesSystemField {
    VotesField(String id, String name, Function<Issue, Object> value) {
      super(id, name, value);
    }
  }

  static class WatchesField extends SystemField implements WatchesSystemField {
    WatchesField(String id, String name, Function<Issue, Object> value) {
      super(id, name, value);
    }
  }

  /** A system field: its value on an issue is read by a function. */
  static class SystemField implements NavigableField {
    private final String myId;
    private final String myName;
    private final Function<Issue, Object> myValue;

    SystemField(String id, String name, Function<Issue, Object> value) {
      myId = id;
      myName = name;
      myValue = value;
    }

    Object getValue(Issue issue) {
      return myValue.apply(issue);
    }

    @Override
    public String getId() {
      return myId;
    }

    @Override
    public String getNameKey() {
      // The display name also serves as the name key and the column heading key here. The host's
      // system fields return i18n keys from these methods, so text looked up by one of them gives
      // the key back unchanged or no text at all.
      return myName;
    }

    @Override
    public String getName() {
      return myName;
    }

    @Override
    public String getColumnHeadingKey() {
      return myName;
    }

    @Override
    public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map displayParams, Issue issue) {
      return HostCustomField.columnViewHtml(getValue(issue), "duedate".equals(myId) ? DateTimeStyle.DATE : DateTimeStyle.COMPLETE);
    }

    @Override
    public int compareTo(Field o) {
      return myName.compareToIgnoreCase(o.getName());
    }

    @Override
    public String toString() {
      return myId;
    }
  }
}
