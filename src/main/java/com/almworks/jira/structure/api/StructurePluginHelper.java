package com.almworks.jira.structure.api;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.structure.commons.db.AOHelper;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import java.text.Collator;
import java.util.*;

/**
 * Hands out the host services that most parts of the plug-in need, and the helper calls made on
 * top of them: the current user and its texts, permission checks, issue matching by JQL, web
 * resources. The current user is the one of {@link StructureAuth}.
 */
public class StructurePluginHelper {
  public static final String WIDGET_RESOURCE = "com.almworks.jira.structure:widget";
  public static final String ISSUE_SHORTCUTS_RESOURCE = "com.almworks.jira.structure:issue-shortcuts";
  /** Issue ids per search when matching issues. */
  private static final int MATCH_CHUNK = 1000;

  private final JiraAuthenticationContext myAuthenticationContext;
  private final I18nHelper.BeanFactory myI18nFactory;
  private final PermissionManager myPermissionManager;
  private final GlobalPermissionManager myGlobalPermissionManager;
  private final GroupManager myGroupManager;
  private final ProjectManager myProjectManager;
  private final ProjectRoleManager myProjectRoleManager;
  private final IssueManager myIssueManager;
  private final UserManager myUserManager;
  private final SearchService mySearchService;
  private final SearchRequestManager mySearchRequestManager;
  private final JqlQueryParser myJqlQueryParser;
  private final JqlStringSupport myJqlStringSupport;
  private final JqlOperandResolver myJqlOperandResolver;
  private final PluginAccessor myPluginAccessor;
  private final JiraWebResourceManager myWebResourceManager;
  private final StructureConfiguration myConfiguration;
  private final StructureCacheHelper myCacheHelper;
  private final AOHelper myAOHelper;
  private final AutowireCapableBeanFactory myBeanFactory;

  public StructurePluginHelper(JiraAuthenticationContext authenticationContext, I18nHelper.BeanFactory i18nFactory,
    PermissionManager permissionManager, GlobalPermissionManager globalPermissionManager, GroupManager groupManager,
    ProjectManager projectManager, ProjectRoleManager projectRoleManager, IssueManager issueManager, UserManager userManager,
    SearchService searchService, SearchRequestManager searchRequestManager, JqlQueryParser jqlQueryParser,
    JqlStringSupport jqlStringSupport, JqlOperandResolver jqlOperandResolver, PluginAccessor pluginAccessor,
    JiraWebResourceManager webResourceManager, StructureConfiguration configuration, StructureCacheHelper cacheHelper,
    AOHelper aoHelper, AutowireCapableBeanFactory beanFactory)
  {
    myAuthenticationContext = authenticationContext;
    myI18nFactory = i18nFactory;
    myPermissionManager = permissionManager;
    myGlobalPermissionManager = globalPermissionManager;
    myGroupManager = groupManager;
    myProjectManager = projectManager;
    myProjectRoleManager = projectRoleManager;
    myIssueManager = issueManager;
    myUserManager = userManager;
    mySearchService = searchService;
    mySearchRequestManager = searchRequestManager;
    myJqlQueryParser = jqlQueryParser;
    myJqlStringSupport = jqlStringSupport;
    myJqlOperandResolver = jqlOperandResolver;
    myPluginAccessor = pluginAccessor;
    myWebResourceManager = webResourceManager;
    myConfiguration = configuration;
    myCacheHelper = cacheHelper;
    myAOHelper = aoHelper;
    myBeanFactory = beanFactory;
  }

  // ---- services

  public JiraAuthenticationContext getAuthenticationContext() {
    return myAuthenticationContext;
  }

  public GlobalPermissionManager getGlobalPermissionManager() {
    return myGlobalPermissionManager;
  }

  public ProjectManager getProjectManager() {
    return myProjectManager;
  }

  public ProjectRoleManager getProjectRoleManager() {
    return myProjectRoleManager;
  }

  public IssueManager getIssueManager() {
    return myIssueManager;
  }

  public UserManager getUserManager() {
    return myUserManager;
  }

  public SearchRequestManager getSearchRequestManager() {
    return mySearchRequestManager;
  }

  public JqlQueryParser getJqlQueryParser() {
    return myJqlQueryParser;
  }

  public JqlStringSupport getJqlStringSupport() {
    return myJqlStringSupport;
  }

  public JqlOperandResolver getJqlOperandResolver() {
    return myJqlOperandResolver;
  }

  public PluginAccessor getPluginAccessor() {
    return myPluginAccessor;
  }

  public StructureConfiguration getConfiguration() {
    return myConfiguration;
  }

  public StructureCacheHelper getCacheHelper() {
    return myCacheHelper;
  }

  /** @return a new object of the class, with its constructor's parameters taken from the plug-in's components */
  @NotNull
  public <T> T instantiate(@NotNull Class<T> c) {
    return c.cast(myBeanFactory.createBean(c, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
  }

  // ---- the current user

  @Nullable
  public ApplicationUser getUser() {
    return StructureAuth.getUser();
  }

  public boolean isAuthenticated() {
    return getUser() != null;
  }

  @NotNull
  public I18nHelper getI18n() {
    return getI18n(getUser());
  }

  @NotNull
  public I18nHelper getI18n(@Nullable ApplicationUser user) {
    return myI18nFactory.getInstance(user);
  }

  @NotNull
  public Locale getLocale() {
    return getI18n().getLocale();
  }

  @NotNull
  public Collator getCollator(@Nullable ApplicationUser user) {
    return Collator.getInstance(getI18n(user).getLocale());
  }

  public boolean isAdmin() {
    return hasPermission(GlobalPermissionKey.ADMINISTER, getUser());
  }

  /** @return true if the plug-in is not locked (as during a restore) and the user may use it */
  public boolean isStructureAvailableToUser(@Nullable ApplicationUser user) {
    return !isStructureLocked() && myConfiguration.isStructureAvailable(user);
  }

  public boolean isStructureAvailableToCurrentUser() {
    return isStructureAvailableToUser(getUser());
  }

  /** @return true while the plug-in's database is locked, as during a restore */
  public boolean isStructureLocked() {
    return myAOHelper.isLocked();
  }

  // ---- permissions

  public boolean hasPermission(@NotNull GlobalPermissionKey permission, @Nullable ApplicationUser user) {
    return myGlobalPermissionManager.hasPermission(permission, user);
  }

  public boolean hasPermission(@NotNull ProjectPermissionKey permission, @Nullable Project project, @Nullable ApplicationUser user) {
    return project != null && myPermissionManager.hasPermission(permission, project, user);
  }

  public boolean hasPermission(@NotNull ProjectPermissionKey permission, @Nullable Issue issue, @Nullable ApplicationUser user) {
    return issue != null && myPermissionManager.hasPermission(permission, issue, user);
  }

  public boolean isIssueEditable(@NotNull Issue issue, @Nullable ApplicationUser user) {
    return myIssueManager.isEditable(issue, user);
  }

  /**
   * Adds to {@code invisible} the projects that do not exist or that the user may not browse; with
   * {@code overrideSecurity}, only those that do not exist.
   */
  public void filterInvisibleProjects(@NotNull LongIterable projectIds, @Nullable ApplicationUser user, boolean overrideSecurity,
    @NotNull LongCollector invisible)
  {
    for (LongIterator it : projectIds) {
      Project project = myProjectManager.getProjectObj(it.value());
      if (project == null || !overrideSecurity && !hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
        invisible.add(it.value());
      }
    }
  }

  /** @return the groups the current user may pick: all groups for those who may browse users, else the user's own */
  @NotNull
  public List<Group> getAvailableGroupsForCurrentUser() {
    ApplicationUser user = getUser();
    if (user == null) return Collections.emptyList();
    Collection<Group> groups = isAdmin() || hasPermission(GlobalPermissionKey.USER_PICKER, user)
      ? myGroupManager.getAllGroups() : myGroupManager.getGroupsForUser(user);
    List<Group> r = new ArrayList<>(groups);
    r.sort(Comparator.comparing(Group::getName, String.CASE_INSENSITIVE_ORDER));
    return r;
  }

  /** @return the projects the plug-in is enabled for that the current user may browse */
  @NotNull
  public List<Project> getStructureProjectsForCurrentUser() {
    ApplicationUser user = getUser();
    List<Project> r = new ArrayList<>();
    for (Project project : myConfiguration.getCurrentlyEnabledProjects()) {
      if (hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) r.add(project);
    }
    return r;
  }

  @NotNull
  public List<ProjectRole> getAvailableRoles() {
    return new ArrayList<>(myProjectRoleManager.getProjectRoles());
  }

  // ---- web resources

  public void requireResource(@NotNull String moduleCompleteKey) {
    myWebResourceManager.requireResource(moduleCompleteKey);
  }

  public void requireWidgetResource() {
    requireResource(WIDGET_RESOURCE);
  }

  public void requireIssueShortcuts() {
    requireResource(ISSUE_SHORTCUTS_RESOURCE);
  }

  // ---- JQL

  @NotNull
  public MessageSet validateQuery(@Nullable ApplicationUser user, @NotNull Query query) {
    return mySearchService.validateQuery(user, query);
  }

  /** @return a query for all issues in the projects the plug-in is enabled for */
  @NotNull
  public Query getConfigurationScopeQuery() {
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
    if (!myConfiguration.isEnabledForAllProjects()) {
      myConfiguration.addConfigurationScopeClause(builder.where());
    }
    return builder.buildQuery();
  }

  /**
   * Runs the query as the current user (without permission checks if security is overridden).
   * @param expectedCount the most issues to take; 0 for all
   * @return the ids of the issues found, in the query's order
   */
  @NotNull
  public LongArray searchAndSortQuery(@NotNull Query query, int expectedCount) throws SearchException {
    LongArray r = new LongArray();
    for (Issue issue : search(query, getUser(), StructureAuth.isSecurityOverridden())) {
      if (expectedCount > 0 && r.size() == expectedCount) break;
      r.add(issue.getId());
    }
    return r;
  }

  /**
   * Sorts a copy of the issues and calls {@link #matchIssuesSorted(LongList, Query, boolean, LongCollector)}.
   */
  public void matchIssues(@NotNull LongList issues, @Nullable Query query, boolean collectMatching, @NotNull LongCollector collector) throws SearchException {
    LongArray sorted = new LongArray(issues.size());
    sorted.addAll(issues);
    sorted.sortUnique();
    matchIssuesSorted(sorted, query, collectMatching, collector);
  }

  /**
   * Checks the issues against the query, as the current user.
   * @param issuesSorted issue ids, sorted, without duplicates
   * @param query the query; null matches every issue the user may see
   * @param collectMatching whether to collect the issues that match, or those that don't
   */
  public void matchIssuesSorted(@NotNull LongList issuesSorted, @Nullable Query query, boolean collectMatching, @NotNull LongCollector collector) throws SearchException {
    matchIssuesSorted(issuesSorted, query, collectMatching, getUser(), StructureAuth.isSecurityOverridden(), collector);
  }

  /**
   * Checks the issues against the query, as the given user.
   * @see #matchIssuesSorted(LongList, Query, boolean, LongCollector)
   */
  public void matchIssuesSorted(@NotNull LongList issuesSorted, @Nullable Query query, boolean collectMatching,
    @Nullable ApplicationUser user, boolean overrideSecurity, @NotNull LongCollector collector) throws SearchException
  {
    for (int from = 0; from < issuesSorted.size(); from += MATCH_CHUNK) {
      int to = Math.min(from + MATCH_CHUNK, issuesSorted.size());
      List<Long> chunk = new ArrayList<>(to - from);
      for (int i = from; i < to; i++) chunk.add(issuesSorted.get(i));
      JqlQueryBuilder builder = query == null ? JqlQueryBuilder.newBuilder() : JqlQueryBuilder.newBuilder(query);
      JqlClauseBuilder where = builder.where();
      if (query != null && query.getWhereClause() != null) where = where.and();
      where.issue().inNumbers(chunk);
      Set<Long> found = new HashSet<>();
      for (Issue issue : search(builder.buildQuery(), user, overrideSecurity)) {
        found.add(issue.getId());
      }
      for (Long id : chunk) {
        if (found.contains(id) == collectMatching) collector.add(id);
      }
    }
  }

  private List<Issue> search(Query query, ApplicationUser user, boolean overrideSecurity) throws SearchException {
    return overrideSecurity
      ? mySearchService.searchOverrideSecurity(user, query, PagerFilter.getUnlimitedFilter()).getResults()
      : mySearchService.search(user, query, PagerFilter.getUnlimitedFilter()).getResults();
  }
}
