// Stand-in for the Jira host: users, their groups, properties and project roles, permissions and the user of the request, over the in-memory data.
package host;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.sal.api.user.UserProfile;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import org.slf4j.Logger;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UserServices implements UserManager, com.atlassian.sal.api.user.UserManager, UserUtil, GroupManager,
  JiraAuthenticationContext, ProjectRoleManager, PermissionManager, GlobalPermissionManager, UserSearchService,
  CrowdDirectoryService, DirectoryManager, JiraThreadLocalUtil, UserPropertyManager, UserHistoryManager, UserProjectHistoryManager
{
  private static final Directory DIRECTORY = () -> 1L;
  private final HostData myData;
  private final HostI18n myI18n;
  private final ThreadLocal<HostUser> myCurrentUser = new ThreadLocal<>();
  private final Map<String, PropertySet> myUserProperties = new ConcurrentHashMap<>();

  public UserServices(HostData data, HostI18n i18n) {
    myData = data;
    myI18n = i18n;
  }

  /** Sets the user of the current thread's request; false, leaving it anonymous, if there is no such user. */
  boolean setCurrentUser(String userName) {
    HostUser user = userName == null ? null : getUserByName(userName);
    myCurrentUser.set(user);
    return user != null;
  }

  @Override
  public PropertySet getPropertySetForUserKey(String userKey) {
    // A user's properties live only in this object's memory and are lost with it, whereas Jira
    // keeps them in its database.
    return myUserProperties.computeIfAbsent(userKey, k -> {
      MemoryPropertySet properties = new MemoryPropertySet();
      properties.init(null, null);
      return properties;
    });
  }

  // The host keeps no history of what users view and use.
  @Override
  public List<UserHistoryItem> getHistory(UserHistoryItem.Type type, ApplicationUser user) {
    return new ArrayList<>();
  }

  @Override
  public List<Project> getProjectHistoryWithPermissionChecks(ProjectAction projectAction, ApplicationUser user) {
    return new ArrayList<>();
  }

  @Override
  public void preCall() {
  }

  /** The work of a plug-in thread ends; its thread forgets the user it ran as. */
  @Override
  public void postCall(Logger logger) {
    myCurrentUser.remove();
  }

  @Override
  public ApplicationUser getLoggedInUser() {
    return myCurrentUser.get();
  }

  @Override
  public Locale getLocale() {
    return myI18n.getLocale();
  }

  @Override
  public I18nHelper getI18nHelper() {
    return myI18n;
  }

  @Override
  public ApplicationUser getUserByKey(String userKey) {
    return userKey == null ? null : myData.myUsers.get(userKey);
  }

  @Override
  public HostUser getUserByName(String userName) {
    return userName == null ? null
      : myData.myUsers.values().stream().filter(u -> u.getName().equalsIgnoreCase(userName)).findFirst().orElse(null);
  }

  @Override
  public ApplicationUser getUserByKeyEvenWhenUnknown(String userKey) {
    ApplicationUser user = getUserByKey(userKey);
    return user != null || userKey == null ? user : new HostUser(userKey, userKey, userKey, null, false);
  }

  @Override
  public UserProfile getUserProfile(String username) {
    return getUserByName(username);
  }

  @Override
  public Collection<ApplicationUser> getJiraSystemAdministrators() {
    return myData.myUsers.values().stream().filter(u -> hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, u)).collect(Collectors.toList());
  }

  @Override
  public Collection<Group> getAllGroups() {
    return new ArrayList<>(myData.myGroups.values());
  }

  @Override
  public Group getGroup(String groupName) {
    return myData.group(groupName);
  }

  @Override
  public Collection<Group> getGroupsForUser(ApplicationUser user) {
    return getGroupNamesForUser(user).stream().map(myData::group).collect(Collectors.toList());
  }

  @Override
  public Collection<String> getGroupNamesForUser(ApplicationUser user) {
    return myData.myGroups.keySet().stream().filter(g -> isUserInGroup(user, g)).collect(Collectors.toList());
  }

  @Override
  public boolean isUserInGroup(ApplicationUser user, String groupName) {
    return user != null && myData.myMembers.getOrDefault(groupName, Collections.emptySet()).contains(user.getKey());
  }

  /** Adds the user to the group or removes the user from it, as the host's user directory does; false if nothing changed. */
  boolean setGroupMember(String groupName, ApplicationUser user, boolean member) {
    Set<String> members = myData.myMembers.get(groupName);
    return member ? members.add(user.getKey()) : members.remove(user.getKey());
  }

  @Override
  public Collection<ProjectRole> getProjectRoles() {
    return new ArrayList<>(myData.myRoles.values());
  }

  @Override
  public ProjectRole getProjectRole(Long id) {
    return myData.myRoles.get(id);
  }

  @Override
  public ProjectRole getProjectRole(String name) {
    return myData.myRoles.values().stream().filter(r -> r.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
  }

  @Override
  public boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project) {
    // A project that is not a HostProject never has a user in a role here, whereas Jira looks up
    // role members for any project.
    if (user == null || projectRole == null || !(project instanceof HostProject)) return false;
    return ((HostProject) project).myRoleActors.getOrDefault(projectRole.getId(), Collections.emptyList()).stream()
      .anyMatch(actor -> actor.equals("user:" + user.getKey()) || actor.startsWith("group:") && isUserInGroup(user, actor.substring(6)));
  }

  @Override
  public ProjectIdToProjectRoleIdsMap createProjectIdToProjectRolesMap(ApplicationUser user, Set<Long> projectIds) {
    ProjectIdToProjectRoleIdsMap map = new ProjectIdToProjectRoleIdsMap();
    for (Long projectId : projectIds) {
      for (ProjectRole role : myData.myRoles.values()) {
        if (isUserInProjectRole(user, role, myData.myProjects.get(projectId))) map.add(projectId, role.getId());
      }
    }
    return map;
  }

  @Override
  public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
    Set<String> holders = new HashSet<>(myData.myGlobalPermissions.getOrDefault(permission.getKey(), Collections.emptySet()));
    // system administrators are administrators too
    if (permission == GlobalPermissionKey.ADMINISTER) {
      holders.addAll(myData.myGlobalPermissions.getOrDefault(GlobalPermissionKey.SYSTEM_ADMIN.getKey(), Collections.emptySet()));
    }
    return holders.contains("anyone") || user != null && user.isActive() && holders.stream().anyMatch(g -> isUserInGroup(user, g));
  }

  @Override
  public boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user) {
    return hasPermission(permission, project, null, user);
  }

  @Override
  public boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user) {
    return issue != null && hasPermission(permission, issue.getProjectObject(), issue, user);
  }

  private boolean hasPermission(ProjectPermissionKey permission, Project project, Issue issue, ApplicationUser user) {
    if (project == null) return false;
    for (String holder : myData.myProjectPermissions.getOrDefault(permission.toString(), Collections.emptyList())) {
      if (holder.equals("anyone")) return true;
      if (user == null || !user.isActive()) continue;
      if (holder.equals("lead") && user.equals(project.getProjectLead())
        || holder.equals("user:" + user.getKey())
        || holder.startsWith("group:") && isUserInGroup(user, holder.substring(6))
        || holder.startsWith("role:") && isUserInProjectRole(user, getProjectRole(holder.substring(5)), project)
        || issue != null && holder.equals("reporter") && user.equals(issue.getReporter())
        || issue != null && holder.equals("assignee") && user.equals(issue.getAssignee()))
      {
        return true;
      }
    }
    return false;
  }

  // E-mail addresses are public to those who may pick users.
  @Override
  public boolean canShowEmailAddresses(JiraServiceContext context) {
    return hasPermission(GlobalPermissionKey.USER_PICKER, context.getLoggedInApplicationUser());
  }

  /** As the host's picker search: none for a user without the user picker permission. */
  @Override
  public List<ApplicationUser> findUsers(JiraServiceContext context, String query, UserSearchParams params) {
    return canShowEmailAddresses(context) ? findUsers(query, params) : new ArrayList<>();
  }

  /** Users whose name, display name or (if the parameters allow) e-mail starts with the query. */
  @Override
  public List<ApplicationUser> findUsers(String query, UserSearchParams params) {
    String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    if (q.isEmpty() && !params.allowEmptyQuery()) return new ArrayList<>();
    Stream<ApplicationUser> users = myData.myUsers.values().stream()
      .filter(u -> u.isActive() ? params.includeActive() : params.includeInactive())
      .filter(u -> Stream.of(u.getName(), u.getDisplayName(), params.canMatchEmail() ? u.getEmailAddress() : null)
        .anyMatch(s -> s != null && s.toLowerCase(Locale.ROOT).startsWith(q)))
      .map(u -> u);
    if (params.getUserFilter() != null) users = users.filter(params.getUserFilter());
    if (params.getProjectIds() != null) {
      users = users.filter(u -> params.getProjectIds().stream()
        .anyMatch(id -> hasPermission(ProjectPermissions.BROWSE_PROJECTS, myData.myProjects.get(id), u)));
    }
    if (params.isSorted()) users = users.sorted(Comparator.comparing(ApplicationUser::getDisplayName, String.CASE_INSENSITIVE_ORDER));
    if (params.getMaxResults() != null) users = users.limit(params.getMaxResults());
    return users.collect(Collectors.toList());
  }

  @Override
  public List<Directory> findAllDirectories() {
    return Collections.singletonList(DIRECTORY);
  }

  /** The users whose property (name, displayName or email) equals the restriction's value, ignoring case. */
  @Override
  public <T> List<T> searchUsers(long directoryId, UserQuery<T> query) {
    String property = query.getSearchRestriction().getProperty().getPropertyName();
    Object value = query.getSearchRestriction().getValue();
    Stream<HostUser> users = myData.myUsers.values().stream().filter(u -> {
      String s = property.equals("email") ? u.getEmailAddress() : property.equals("displayName") ? u.getDisplayName() : u.getName();
      return s != null && s.equalsIgnoreCase(String.valueOf(value));
    }).skip(query.getStartIndex());
    if (query.getMaxResults() >= 0) users = users.limit(query.getMaxResults());
    return users.map(u -> query.getReturnType().cast(query.getReturnType() == String.class ? u.getName() : u)).collect(Collectors.toList());
  }
}
