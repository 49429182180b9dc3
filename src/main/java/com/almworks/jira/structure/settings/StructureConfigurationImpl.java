/*
 * Reads and writes the plug-in's global settings as PropertyService entries under the
 * "structure.config." prefix: the projects the plug-in is enabled for, default structure ids per
 * project, access rules per app permission and attribute sensitivity. Getters read the property on
 * every call with a default; only the decoded permission subject lists are cached in mySubjects,
 * which setPermissionSubjects refreshes for its key and clearCaches empties. isAllowed grants when
 * the permission is open to anyone or one of its subjects matches the user by key, group or
 * project role, and the four convenience checks also require USE.
 */
package com.almworks.jira.structure.settings;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.settings.AttributeSensitivityMode;
import com.almworks.jira.structure.api.settings.AttributeSensitivitySettings;
import com.almworks.jira.structure.api.settings.ImmutableAttributeSensitivitySettingsBean;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The global settings, kept as properties of the PropertyService. Until set, the plug-in is
 * enabled for all projects and every app permission is granted to anyone.
 */
public class StructureConfigurationImpl implements StructureConfiguration, CachingComponent {
  /**
   * Every key is PREFIX plus a suffix; permission keys add the permission key and ".anyone" or
   * ".subjects", and per-project defaults add "." and the project id to DEFAULT_STRUCTURE.
   */
  private static final String PREFIX = "structure.config.";
  private static final String ALL_PROJECTS = PREFIX + "projects.all";
  private static final String PICKED_PROJECTS = PREFIX + "projects.picked";
  private static final String DEFAULT_STRUCTURE = PREFIX + "defaultStructure";
  private static final String PERMISSION = PREFIX + "permission.";
  private static final String SENSITIVITY_MODE = PREFIX + "attributeSensitivity.mode";
  private static final String NON_SENSITIVE = PREFIX + "attributeSensitivity.nonSensitive";

  private final PropertyService myProperties;
  private final ProjectManager myProjectManager;
  private final GroupManager myGroupManager;
  private final ProjectRoleManager myProjectRoleManager;
  private final StructureCacheHelper myCacheHelper;
  /**
   * Decoded permission subjects by permission key.
   */
  private final Map<String, List<PermissionSubject>> mySubjects = new ConcurrentHashMap<>();

  public StructureConfigurationImpl(PropertyService properties, ProjectManager projectManager, GroupManager groupManager,
    ProjectRoleManager projectRoleManager, StructureCacheHelper cacheHelper)
  {
    myProperties = properties;
    myProjectManager = projectManager;
    myGroupManager = groupManager;
    myProjectRoleManager = projectRoleManager;
    myCacheHelper = cacheHelper;
  }

  @Override
  public boolean isEnabledForAllProjects() {
    // Defaults to true, so until set every project counts as enabled and isProjectEnabled and
    // getCurrentlyEnabledProjects do not consult the picked ids.
    return myProperties.getBoolean(ALL_PROJECTS, true);
  }

  @Override
  public void setEnabledForAllProjects(boolean enabled) {
    myProperties.set(ALL_PROJECTS, enabled);
  }

  @NotNull
  @Override
  public LongList getPickedProjectIds() {
    LongArray r = new LongArray();
    // Parses the stored comma-separated list in order, dropping entries that lv turns into zero or
    // less and repeated ids, e.g. "12, 7,12,-3" gives 12, 7; an unset property gives "" and an
    // empty list.
    String value = myProperties.getString(PICKED_PROJECTS, "");
    for (String id : value.split(",")) {
      long projectId = StructureUtil.lv(id.trim(), 0);
      if (projectId > 0 && !r.contains(projectId)) r.add(projectId);
    }
    return r;
  }

  @Override
  public void setPickedProjectIds(@Nullable Collection<Long> projectIds) {
    // Null or empty removes the property instead of storing an empty string; null elements are
    // left out of the joined string.
    if (projectIds == null || projectIds.isEmpty()) {
      myProperties.remove(PICKED_PROJECTS);
    } else {
      myProperties.set(PICKED_PROJECTS, projectIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(",")));
    }
  }

  @Override
  public void setPickedProjectIds(@Nullable String projectIds) {
    List<Long> ids = new ArrayList<>();
    if (projectIds != null) {
      // Entries that are not positive ids are dropped before delegating, so a string with no valid
      // id removes the property; duplicates are stored and dropped later by the getter.
      for (String id : projectIds.split(",")) {
        long projectId = StructureUtil.lv(id.trim(), 0);
        if (projectId > 0) ids.add(projectId);
      }
    }
    setPickedProjectIds(ids);
  }

  @NotNull
  @Override
  public List<Project> getCurrentlyEnabledProjects() {
    // With the flag set this is every project from the ProjectManager; otherwise picked ids that
    // no longer resolve to a project are skipped.
    if (isEnabledForAllProjects()) return myProjectManager.getProjectObjects();
    List<Project> r = new ArrayList<>();
    for (long id : getPickedProjectIds().toNativeArray()) {
      Project project = myProjectManager.getProjectObj(id);
      if (project != null) r.add(project);
    }
    return r;
  }

  @Override
  public boolean isProjectEnabled(@Nullable Project project) {
    // A null project is never enabled, even when the plug-in is enabled for all projects.
    return project != null && (isEnabledForAllProjects() || getPickedProjectIds().contains(project.getId()));
  }

  @Override
  public void addConfigurationScopeClause(@NotNull JqlClauseBuilder builder) {
    // Each picked id becomes one operand of a single project IN clause, joined by AND to the
    // clauses already in the builder.
    List<SingleValueOperand> ids = Arrays.stream(getPickedProjectIds().toNativeArray()).mapToObj(SingleValueOperand::new).collect(Collectors.toList());
    builder.defaultAnd().addClause(new TerminalClauseImpl("project", Operator.IN, new MultiValueOperand(ids)));
  }

  @Override
  public long getDefaultStructureId(@Nullable Project project) {
    // The project's own default wins and 0 means unset, so e.g. with only the global default set
    // to 5, project 10100 gets 5; with neither set, and for a null project with no global default,
    // the result is 0.
    long id = project == null ? 0 : myProperties.getLong(defaultStructureKey(project), 0);
    return id != 0 ? id : myProperties.getLong(DEFAULT_STRUCTURE, 0);
  }

  @Override
  public boolean isDefaultStructureSetForProject(@Nullable Project project) {
    // Looks only at the project's own key, unlike getDefaultStructureId, which falls back to the
    // global default.
    return project != null && myProperties.getLong(defaultStructureKey(project), 0) != 0;
  }

  @Override
  public void setDefaultStructureId(@Nullable Project project, @Nullable Long structureId) {
    // A null project targets the global default; a null id removes the entry, so readers fall back
    // to the global default or 0.
    String key = defaultStructureKey(project);
    if (structureId == null) {
      myProperties.remove(key);
    } else {
      myProperties.set(key, structureId);
    }
  }

  private static String defaultStructureKey(@Nullable Project project) {
    return project == null ? DEFAULT_STRUCTURE : DEFAULT_STRUCTURE + "." + project.getId();
  }

  @Override
  public boolean isAllowed(@NotNull StructureAppPermission permission, @Nullable ApplicationUser user) {
    // The anyone flag, true by default, grants the permission even to a null user; past it a null
    // user is refused without decoding subjects.
    if (isAllowedForAnyone(permission)) return true;
    if (user == null) return false;
    // Subjects are tried in stored order and the first match grants.
    for (PermissionSubject subject : getPermissionSubjects(permission)) {
      if (matches(subject, user)) return true;
    }
    return false;
  }

  /**
   * Anyone matches outright, user subjects compare user keys, group subjects ask the GroupManager,
   * role subjects are resolved below, and any other subject type never matches.
   */
  private boolean matches(PermissionSubject subject, @NotNull ApplicationUser user) {
    if (subject instanceof PermissionSubject.Anyone) return true;
    if (subject instanceof PermissionSubject.JiraUser) return user.getKey().equals(((PermissionSubject.JiraUser) subject).getUserKey());
    if (subject instanceof PermissionSubject.JiraGroup) return myGroupManager.isUserInGroup(user, ((PermissionSubject.JiraGroup) subject).getGroupName());
    if (!(subject instanceof PermissionSubject.ProjectRole)) return false;
    PermissionSubject.ProjectRole roleSubject = (PermissionSubject.ProjectRole) subject;
    ProjectRole role = myProjectRoleManager.getProjectRole(roleSubject.getRoleId());
    // A role id that no longer resolves matches nobody.
    if (role == null) return false;
    // project id 0 stands for any project
    Collection<Project> projects = roleSubject.getProjectId() == 0 ? myProjectManager.getProjectObjects()
      : Collections.singletonList(myProjectManager.getProjectObj(roleSubject.getProjectId()));
    // Projects that getProjectObj cannot resolve are skipped; with project id 0 the user needs the
    // role in at least one project.
    return projects.stream().anyMatch(project -> project != null && myProjectRoleManager.isUserInProjectRole(user, role, project));
  }

  @NotNull
  private List<PermissionSubject> getPermissionSubjects(@NotNull StructureAppPermission permission) {
    // Decoded once per permission key while cached; when decoding gives null the empty list is
    // cached, so only the anyone flag can grant until subjects are set or caches cleared.
    return mySubjects.computeIfAbsent(permission.getKey(), key -> {
      PermissionSubject[] subjects = StructureUtil.fromJson(myProperties.getString(PERMISSION + key + ".subjects", null), PermissionSubject[].class);
      return subjects == null ? Collections.emptyList() : Arrays.asList(subjects);
    });
  }

  @Override
  public boolean isAllowedForAnyone(@NotNull StructureAppPermission permission) {
    // Read on every call and never cached, so a change takes effect at once; the default true
    // opens the permission to everyone.
    return myProperties.getBoolean(PERMISSION + permission.getKey() + ".anyone", true);
  }

  @Override
  public void setAllowedForAnyone(@NotNull StructureAppPermission permission, boolean anyone) {
    myProperties.set(PERMISSION + permission.getKey() + ".anyone", anyone);
  }

  @Override
  public void setPermissionSubjects(@NotNull StructureAppPermission permission, @Nullable List<PermissionSubject> subjects) {
    String key = PERMISSION + permission.getKey() + ".subjects";
    // Null or empty removes the property rather than storing an empty array.
    if (subjects == null || subjects.isEmpty()) {
      myProperties.remove(key);
    } else {
      myProperties.set(key, StructureUtil.toJson(subjects.toArray(new PermissionSubject[0])));
    }
    // The cached list for this key is dropped so the next check decodes the new value.
    mySubjects.remove(permission.getKey());
  }

  @NotNull
  @Override
  public String getPermissionSubjectsEncoded(@NotNull StructureAppPermission permission) {
    // Encodes the cached or freshly decoded list, so an unset permission gives the encoding of an
    // empty array.
    return StructureUtil.toJson(getPermissionSubjects(permission).toArray(new PermissionSubject[0]));
  }

  /**
   * @param subjects JSON array of subjects
   */
  @Override
  public void setPermissionSubjectsEncoded(@NotNull StructureAppPermission permission, @Nullable String subjects) {
    // A null decode result removes the stored subjects, just as an empty array does.
    PermissionSubject[] decoded = StructureUtil.fromJson(subjects, PermissionSubject[].class);
    setPermissionSubjects(permission, decoded == null ? null : Arrays.asList(decoded));
  }

  @Override
  public boolean isStructureAvailable(@Nullable ApplicationUser user) {
    return isAllowed(CoreAppPermissions.USE, user);
  }

  @Override
  public boolean isStructureCreationAllowed(@Nullable ApplicationUser user) {
    // Each of these checks needs USE besides its own permission, so taking USE away turns all of
    // them off.
    return isStructureAvailable(user) && isAllowed(CoreAppPermissions.CREATE_STRUCTURE, user);
  }

  @Override
  public boolean isSynchronizationAllowed(@Nullable ApplicationUser user) {
    return isStructureAvailable(user) && isAllowed(CoreAppPermissions.SYNCHRONIZATION, user);
  }

  @Override
  public boolean isAutomationAccessAllowed(@Nullable ApplicationUser user) {
    return isStructureAvailable(user) && isAllowed(CoreAppPermissions.AUTOMATION, user);
  }

  @NotNull
  @Override
  public AttributeSensitivitySettings getAttributeSensitivitySettings() {
    // Stored as the enum name with STANDARD as default; a stored name that is no
    // AttributeSensitivityMode constant makes valueOf throw IllegalArgumentException.
    AttributeSensitivityMode mode = AttributeSensitivityMode.valueOf(myProperties.getString(SENSITIVITY_MODE, AttributeSensitivityMode.STANDARD.name()));
    RestAttributeSpec[] specs = StructureUtil.fromJson(myProperties.getString(NON_SENSITIVE, null), RestAttributeSpec[].class);
    // With no stored list the bean receives null, not an empty set.
    return new ImmutableAttributeSensitivitySettingsBean(mode,
      specs == null ? null : new HashSet<>(RestAttributeSpec.fromRestCollection(Arrays.asList(specs))));
  }

  /**
   * The attribute values depend on the settings, so all caches are cleared.
   */
  @Override
  public void setAttributeSensitivitySettings(@NotNull AttributeSensitivitySettings settings) {
    myProperties.set(SENSITIVITY_MODE, settings.getSensitivityMode().name());
    List<RestAttributeSpec> specs = settings.getNonSensitiveAttributes().stream().map(RestAttributeSpec::toRest).collect(Collectors.toList());
    // An empty list removes the property, so the getter then hands null rather than an empty set
    // to the bean.
    if (specs.isEmpty()) {
      myProperties.remove(NON_SENSITIVE);
    } else {
      myProperties.set(NON_SENSITIVE, StructureUtil.toJson(specs));
    }
    // Runs after both properties are written, so caches rebuilt afterwards see the new settings.
    myCacheHelper.clearAllStructureCachesOnAllNodes();
  }

  @Override
  public void clearCaches() {
    // The subject lists are the only cache kept here; the next isAllowed decodes them from the
    // properties again.
    mySubjects.clear();
  }

  /**
   * Nothing here is kept per user, so there is nothing to clear.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }
}
