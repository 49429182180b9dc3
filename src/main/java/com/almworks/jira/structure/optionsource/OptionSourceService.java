/*
 * Chooses and builds an option source from the spec's type, passing in the Jira managers each kind
 * needs together with suppliers that produce the candidate values. The users, versions, custom
 * field options and sprints are obtained by calling those suppliers, not here. The private helpers
 * read the spec's project id and filters to narrow those lists. The user and the includeArchived
 * and overrideSecurity flags shape the project and version sources. A cf-option spec whose field
 * cannot be found, and any type not listed, get NoOptionSource.
 */
package com.almworks.jira.structure.optionsource;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.impl.CustomFieldOptionOptionSource;
import com.almworks.jira.structure.optionsource.impl.GroupOptionSource;
import com.almworks.jira.structure.optionsource.impl.IssueConstantOptionSource;
import com.almworks.jira.structure.optionsource.impl.NoOptionSource;
import com.almworks.jira.structure.optionsource.impl.ProjectConstantOptionSource;
import com.almworks.jira.structure.optionsource.impl.ProjectOptionSource;
import com.almworks.jira.structure.optionsource.impl.SprintOptionSource;
import com.almworks.jira.structure.optionsource.impl.UserOptionSource;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RapidView;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the option source that a spec asks for: users, groups, projects, the versions of the
 * spec's project, issue types, statuses, priorities and resolutions, the options of the custom
 * field that the "customField" filter names, or the sprints of the boards the user may see. Other
 * types have no options.
 */
public class OptionSourceService {
  /**
   * How many users are listed at most; more are found by searching.
   */
  private static final int MAX_LISTED_USERS = 1000;

  private final UserManager myUserManager;
  private final UserSearchService myUserSearchService;
  private final GlobalPermissionManager myGlobalPermissionManager;
  private final PermissionManager myPermissionManager;
  private final GroupManager myGroupManager;
  private final ProjectManager myProjectManager;
  private final VersionManager myVersionManager;
  private final ConstantsManager myConstantsManager;
  private final AvatarService myAvatarService;
  private final I18nHelper.BeanFactory myI18n;
  private final RecentsSearchService myRecentsSearchService;
  private final CustomFieldManager myCustomFieldManager;
  private final OptionsManager myOptionsManager;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final SuggestedSprintBoardsService mySuggestedSprintBoards;

  public OptionSourceService(UserManager userManager, UserSearchService userSearchService, GlobalPermissionManager globalPermissionManager,
    PermissionManager permissionManager, GroupManager groupManager, ProjectManager projectManager, VersionManager versionManager,
    ConstantsManager constantsManager, AvatarService avatarService, I18nHelper.BeanFactory i18n, RecentsSearchService recentsSearchService,
    CustomFieldManager customFieldManager, OptionsManager optionsManager, GreenHopperIntegration greenHopperIntegration,
    SuggestedSprintBoardsService suggestedSprintBoards)
  {
    myUserManager = userManager;
    myUserSearchService = userSearchService;
    myGlobalPermissionManager = globalPermissionManager;
    myPermissionManager = permissionManager;
    myGroupManager = groupManager;
    myProjectManager = projectManager;
    myVersionManager = versionManager;
    myConstantsManager = constantsManager;
    myAvatarService = avatarService;
    myI18n = i18n;
    myRecentsSearchService = recentsSearchService;
    myCustomFieldManager = customFieldManager;
    myOptionsManager = optionsManager;
    myGreenHopperIntegration = greenHopperIntegration;
    mySuggestedSprintBoards = suggestedSprintBoards;
  }

  /**
   * @param user the user the options are for
   * @param includeArchived whether archived projects and versions are options too
   * @param overrideSecurity whether to offer also the projects the user may not browse
   */
  @NotNull
  public TypedOptionSource<?> getOptionSource(@NotNull OptionSourceSpec spec, @Nullable ApplicationUser user, boolean includeArchived,
    boolean overrideSecurity)
  {
    // String.valueOf turns a null type into "null", which falls to the default case instead of
    // throwing.
    switch (String.valueOf(spec.getType())) {
      case "user":
        // The candidate users are whatever findUsers returns for this spec.
        return new UserOptionSource(spec, () -> findUsers(spec), null, myUserManager, myUserSearchService, myRecentsSearchService,
          myGlobalPermissionManager, user);
      case "group":
        return new GroupOptionSource(spec, myGroupManager::getAllGroups, null, myGroupManager);
      case "project":
        // A project is offered when security is overridden or the user has the browse-projects
        // permission on it.
        Predicate<Project> visible = p -> overrideSecurity || myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, p, user);
        // Unless archived projects are wanted, the visibility check also drops archived ones; the
        // i18n helper is made for the given user.
        return new ProjectOptionSource(spec, myProjectManager::getProjectObjects, includeArchived ? visible : visible.and(p -> !p.isArchived()),
          myProjectManager, myAvatarService, myRecentsSearchService, myI18n.getInstance(user), user);
      case "version":
        // Versions of the spec's project. The name lookup refilters that list for an exact name
        // match. Released versions get the released group key and the others the unreleased one.
        // Archived ones are filtered out unless includeArchived is set. The last predicate
        // compares a version's project id with the spec's.
        return new ProjectConstantOptionSource<>(spec, () -> getVersions(spec), myVersionManager::getVersion,
          name -> getVersions(spec).stream().filter(v -> name.equals(v.getName())).collect(Collectors.toList()),
          v -> v.isReleased() ? "s.w.options.group.versions.released" : "s.w.options.group.versions.unreleased",
          includeArchived ? null : v -> !v.isArchived(), v -> Objects.equals(v.getProjectId(), spec.getProjectId()),
          "s.w.options.version.placeholder");
      case "issuetype":
        // Issue types, statuses, priorities and resolutions share one source class and differ only
        // in the supplier.
        return new IssueConstantOptionSource<>(spec, myConstantsManager::getAllIssueTypeObjects, null, null);
      case "status":
        return new IssueConstantOptionSource<>(spec, myConstantsManager::getStatuses, null, null);
      case "priority":
        return new IssueConstantOptionSource<>(spec, myConstantsManager::getPriorities, null, null);
      case "resolution":
        return new IssueConstantOptionSource<>(spec, myConstantsManager::getResolutions, null, null);
      case "cf-option":
        // The field id is the single long in the spec's "customField" filter; if no custom field
        // has that id, the spec gets no options.
        CustomField field = myCustomFieldManager.getCustomFieldObject(StructureUtil.getSingleLong(spec.getFilters().get("customField")));
        if (field == null) return NoOptionSource.getInstance();
        return new CustomFieldOptionOptionSource(spec, () -> getOptions(field, spec), null);
      case "sprint":
        // The last argument reports whether the spec names a project.
        return new SprintOptionSource(spec, () -> getSprints(user), null, myGreenHopperIntegration.getSprintServicesWrapper(),
          myGreenHopperIntegration, mySuggestedSprintBoards, user, () -> spec.getProjectId() != null);
      default:
        return NoOptionSource.getInstance();
    }
  }

  private Collection<ApplicationUser> findUsers(OptionSourceSpec spec) {
    // An empty query over users, capped at MAX_LISTED_USERS and limited to the spec's project when
    // it has one; the third flag turns false when the spec filters on "excludeInactive".
    UserSearchParams params = new UserSearchParams(true, true, !spec.isFiltered("excludeInactive"), false, null,
      spec.getProjectId() == null ? null : Collections.singleton(spec.getProjectId()), MAX_LISTED_USERS, false, true);
    return myUserSearchService.findUsers("", params);
  }

  /**
   * The options of the field's configuration for the spec's project.
   */
  private Collection<Option> getOptions(CustomField field, OptionSourceSpec spec) {
    // Without a project id the issue context has no project, so the field's config is looked up
    // for a null project.
    Project project = spec.getProjectId() == null ? null : myProjectManager.getProjectObj(spec.getProjectId());
    FieldConfig config = field.getRelevantConfig(new IssueContextImpl(project, null));
    // No relevant config gives an empty list; otherwise the options are copied into a new list.
    return config == null ? Collections.emptyList() : new ArrayList<>(myOptionsManager.getOptions(config));
  }

  /**
   * The sprints of the boards the user may see.
   */
  private Collection<Sprint> getSprints(@Nullable ApplicationUser user) {
    // Ids of the boards the user can see, held in a set so each sprint check is a hash lookup.
    Set<Long> boards = myGreenHopperIntegration.getRapidViews(user).stream().map(RapidView::getId).collect(Collectors.toSet());
    // All sprints are fetched, then only those whose board id is in the set are kept.
    return myGreenHopperIntegration.getSprintServicesWrapper().getAllSprints().stream().filter(s -> boards.contains(s.getRapidViewId()))
      .collect(Collectors.toList());
  }

  private List<Version> getVersions(OptionSourceSpec spec) {
    // No project id means no versions. The version name lookup calls this each time it runs, so it
    // fetches the project's versions anew.
    return spec.getProjectId() == null ? Collections.emptyList() : myVersionManager.getVersions(spec.getProjectId());
  }
}
