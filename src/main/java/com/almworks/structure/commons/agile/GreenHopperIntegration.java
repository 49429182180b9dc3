/*
 * Reads the agile app's data through plain platform managers wherever possible: the epic link type
 * and the Epic issue type are looked up by name on each call, and the epic name and sprint fields
 * by custom field type key. Boards are reached only through AgilePlugin, which loads the board
 * service by reflection on each call. Reflection errors are logged and turned into null or empty
 * results. Permission checks always use the logged-in user from the authentication context, while
 * board methods take the user as a parameter.
 */
package com.almworks.structure.commons.agile;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The app's view of the agile app (Jira Software): epics are issues of the Epic type that link to
 * their issues by the epic link type; sprints are values of the sprint field; boards select their
 * issues with a saved filter. Whatever the agile app doesn't have is reported as missing.
 */
public class GreenHopperIntegration {
  private static final Logger logger = LoggerFactory.getLogger(GreenHopperIntegration.class);
  public static final String EPIC_LINK_TYPE = "Epic-Story Link";
  public static final String EPIC_ISSUE_TYPE = "Epic";
  /**
   * Custom field type keys that findField matches; the field's name plays no part.
   */
  public static final String EPIC_NAME_FIELD_TYPE = "com.pyxis.greenhopper.jira:gh-epic-label";
  public static final String SPRINT_FIELD_TYPE = "com.pyxis.greenhopper.jira:gh-sprint";
  /**
   * Loaded by name from the agile app's class loader, so this class needs no compile-time
   * dependency on it.
   */
  private static final String RAPID_VIEW_SERVICE = "com.atlassian.greenhopper.service.rapid.view.RapidViewService";

  /**
   * Built here from the plugin accessor instead of being injected.
   */
  private final AgilePlugin myPlugin;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final IssueLinkManager myLinkManager;
  private final ConstantsManager myConstantsManager;
  private final CustomFieldManager myCustomFieldManager;
  private final IssueManager myIssueManager;
  private final PermissionManager myPermissionManager;
  private final SearchRequestManager mySearchRequestManager;
  private final JiraAuthenticationContext myAuthContext;
  private final SprintServicesWrapper mySprintServices;

  public GreenHopperIntegration(PluginAccessor pluginAccessor, IssueLinkTypeManager linkTypeManager, IssueLinkManager linkManager,
    ConstantsManager constantsManager, CustomFieldManager customFieldManager, IssueManager issueManager,
    PermissionManager permissionManager, SearchRequestManager searchRequestManager, JiraAuthenticationContext authContext,
    SprintServicesWrapper sprintServices)
  {
    myPlugin = new AgilePlugin(pluginAccessor);
    myLinkTypeManager = linkTypeManager;
    myLinkManager = linkManager;
    myConstantsManager = constantsManager;
    myCustomFieldManager = customFieldManager;
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
    mySearchRequestManager = searchRequestManager;
    myAuthContext = authContext;
    mySprintServices = sprintServices;
  }

  @Nullable
  public IssueLinkType getEpicLinkType() {
    // A linear scan on each call; the first type with this exact name wins, and a renamed link
    // type gives null.
    for (IssueLinkType type : myLinkTypeManager.getIssueLinkTypes(false)) {
      if (EPIC_LINK_TYPE.equals(type.getName())) return type;
    }
    return null;
  }

  @Nullable
  public IssueType getEpicIssueType() {
    // Same scan over issue types; a renamed Epic type makes every epic method treat issues as
    // having no epic.
    for (IssueType type : myConstantsManager.getAllIssueTypeObjects()) {
      if (EPIC_ISSUE_TYPE.equals(type.getName())) return type;
    }
    return null;
  }

  public boolean isEpic(@Nullable Issue issue) {
    IssueType epicType = getEpicIssueType();
    // Compares type ids; false for a null issue, a missing Epic type, or an issue without a type.
    return issue != null && epicType != null && issue.getIssueType() != null && epicType.getId().equals(issue.getIssueType().getId());
  }

  /**
   * @return the value of the epic's Epic Name field, or its summary
   */
  public String getEpicName(@NotNull Issue epic) {
    CustomField field = findField(EPIC_NAME_FIELD_TYPE);
    Object name = field == null ? null : field.getValue(epic);
    // The summary is used when there is no Epic Name field or its value for this issue is null.
    return name != null ? name.toString() : epic.getSummary();
  }

  /**
   * @return the epic of the issue: the epic issue that links to it with a link of the type
   */
  @Nullable
  public Issue getEpic(long issueId, long epicLinkTypeId, @NotNull String epicIssueTypeId) {
    // On inward links the epic is the source and the issue the destination; the first source of
    // the Epic type is returned, and sources of other types are skipped.
    for (IssueLink link : myLinkManager.getInwardLinks(issueId)) {
      if (link.getLinkTypeId() != epicLinkTypeId) continue;
      Issue epic = myIssueManager.getIssueObject(link.getSourceId());
      if (epic != null && epic.getIssueType() != null && epicIssueTypeId.equals(epic.getIssueType().getId())) return epic;
    }
    return null;
  }

  @Nullable
  public Issue getEpic(long issueId) {
    IssueLinkType linkType = getEpicLinkType();
    IssueType epicType = getEpicIssueType();
    // Both types are looked up again on each call; the three-argument form lets a caller resolve
    // them once and reuse the ids for many issues.
    return linkType == null || epicType == null ? null : getEpic(issueId, linkType.getId(), epicType.getId());
  }

  @NotNull
  public EpicServiceWrapper getEpicServiceWrapper() {
    // The link type is passed only when the Epic issue type also exists, so the wrapper's
    // isResolved() is false if either is missing.
    return new EpicServiceWrapper(myLinkManager, getEpicIssueType() == null ? null : getEpicLinkType());
  }

  /**
   * @return why the current user may not change the epic of the issue, or null if they may
   */
  @Nullable
  public String checkChangeEpicPermissions(@NotNull Issue issue) {
    // Changing an epic edits links, so it needs the link permission.
    return checkPermission(issue, ProjectPermissions.LINK_ISSUES, "s.ext.gen.agile.block.no-link-permission");
  }

  /**
   * @return why the current user may not rank the issue, or null if they may
   */
  @Nullable
  public String checkChangeRankPermissions(@NotNull Issue issue) {
    // Ranking needs the schedule permission.
    return checkPermission(issue, ProjectPermissions.SCHEDULE_ISSUES, "s.ext.gen.agile.block.no-rank-permission");
  }

  private String checkPermission(Issue issue, ProjectPermissionKey permission, String messageKey) {
    ApplicationUser user = myAuthContext.getLoggedInUser();
    // Null means allowed; otherwise the localized message names the issue by its key.
    return myPermissionManager.hasPermission(permission, issue, user) ? null : myAuthContext.getI18nHelper().getText(messageKey, issue.getKey());
  }

  @Nullable
  public CustomField getSprintCustomField() {
    return findField(SPRINT_FIELD_TYPE);
  }

  @NotNull
  public SprintServicesWrapper getSprintServicesWrapper() {
    // The same injected instance on every call.
    return mySprintServices;
  }

  /**
   * @return the name of the sprint with the name of its board, if the user may see the board
   */
  @NotNull
  public String formatName(@NotNull Sprint sprint, @Nullable ApplicationUser user) {
    String board = getRapidViewName(user, sprint.getRapidViewId());
    // A sprint "Sprint 3" on board "Team A" gives "Sprint 3 (Team A)"; when the board can't be
    // read or seen, only "Sprint 3".
    return board == null ? sprint.getName() : sprint.getName() + " (" + board + ")";
  }

  public boolean supportsRapidViews() {
    // True only while the agile app is enabled and its board service class loads and resolves to a
    // component.
    return myPlugin.getService(RAPID_VIEW_SERVICE) != null;
  }

  /**
   * @return the boards the user may see
   */
  @NotNull
  public List<RapidView> getRapidViews(@Nullable ApplicationUser user) {
    List<RapidView> r = new ArrayList<>();
    Object service = myPlugin.getService(RAPID_VIEW_SERVICE);
    try {
      // value() gives null for an invalid outcome, which leaves the list empty.
      Object views = service == null ? null : AgilePlugin.value(AgilePlugin.call(service, "getRapidViews", user));
      if (views instanceof Collection) {
        for (Object view : (Collection<?>) views) {
          // Ids and names are read by reflection; a failure partway through keeps the boards
          // already added and logs the error.
          r.add(new RapidView(((Number) AgilePlugin.call(view, "getId")).longValue(), String.valueOf(AgilePlugin.call(view, "getName"))));
        }
      }
    } catch (Exception e) {
      logger.warn("cannot read boards", e);
    }
    return r;
  }

  @Nullable
  public String getRapidViewName(@Nullable ApplicationUser user, long rapidViewId) {
    Object view = getRapidView(user, rapidViewId);
    try {
      // String.valueOf turns a null name into "null".
      return view == null ? null : String.valueOf(AgilePlugin.call(view, "getName"));
    } catch (Exception e) {
      logger.warn("cannot read board " + rapidViewId, e);
      return null;
    }
  }

  /**
   * @return the query of the board's saved filter, or null if the user may not see the board or filter
   */
  @Nullable
  public Query getRapidViewFilterQuery(@Nullable ApplicationUser user, long rapidViewId) {
    Object view = getRapidView(user, rapidViewId);
    try {
      Object filterId = view == null ? null : AgilePlugin.call(view, "getSavedFilterId");
      // The filter is read as the given user, and its id from the board is a Number converted to
      // long.
      SearchRequest filter = filterId == null ? null : mySearchRequestManager.getSearchRequestById(user, ((Number) filterId).longValue());
      return filter == null ? null : filter.getQuery();
    } catch (Exception e) {
      logger.warn("cannot read the filter of board " + rapidViewId, e);
      return null;
    }
  }

  @Nullable
  private Object getRapidView(@Nullable ApplicationUser user, long rapidViewId) {
    Object service = myPlugin.getService(RAPID_VIEW_SERVICE);
    try {
      // The id is boxed into the varargs, and AgilePlugin.call matches only on method name and
      // parameter count.
      return service == null ? null : AgilePlugin.value(AgilePlugin.call(service, "getRapidView", user, rapidViewId));
    } catch (Exception e) {
      logger.warn("cannot read board " + rapidViewId, e);
      return null;
    }
  }

  @Nullable
  private CustomField findField(String typeKey) {
    // The lookup is delegated to JiraFieldUtils by field type key.
    return JiraFieldUtils.findCustomFieldOfType(myCustomFieldManager, typeKey);
  }
}
