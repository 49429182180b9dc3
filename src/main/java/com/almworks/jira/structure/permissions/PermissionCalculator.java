/*
 * Computes a user's permission level on structures and views and answers global feature-access
 * questions. getPermission and getViewPermission first handle admins and users without Structure
 * access, then give the owner ADMIN. Otherwise they fold the rule list in order from NONE: each
 * matching set-level rule replaces the running level, so the last match wins. An apply rule
 * continues the fold through another structure's rules, with a stack of visited ids stopping
 * cycles. When a statistics manager is found, structure results with apply rules are computed
 * again without them to count how often they change the outcome. The remaining methods combine
 * StructureConfiguration flags with Jira global or project permissions.
 */
package com.almworks.jira.structure.permissions;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.structure.ImmutableStructureBean;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionCalculator {
  private static final Logger logger = LoggerFactory.getLogger(PermissionCalculator.class);

  private final GroupManager myGroupManager;
  private final ProjectManager myProjectManager;
  private final ProjectRoleManager myProjectRoleManager;
  private final PermissionManager myPermissionManager;
  private final GlobalPermissionManager myGlobalPermissionManager;
  private final StructureConfiguration myConfiguration;
  /**
   * Read once per instance; when false, getPermission evaluates admins by their rules like anyone
   * else, while getViewPermission gives admins ADMIN regardless.
   */
  private final boolean myAdminHasAllPermissions = Util.jiraAdminHasAllPermissions();

  /**
   * Filled lazily by getStatisticsManager and kept once found, which is why it is not final.
   */
  private StructureStatisticsManager myStatisticsManager;

  public PermissionCalculator(GroupManager groupManager, ProjectManager projectManager,
    ProjectRoleManager projectRoleManager, PermissionManager permissionManager,
    GlobalPermissionManager manager, StructureConfiguration configuration)
  {
    myGroupManager = groupManager;
    myProjectManager = projectManager;
    myProjectRoleManager = projectRoleManager;
    myPermissionManager = permissionManager;
    myGlobalPermissionManager = manager;
    myConfiguration = configuration;
  }

  @NotNull
  public PermissionLevel getViewPermission(StructureViewBean view, ApplicationUser user, @NotNull PermissionCalculatorCache calculatorCache) {
    if(view == null) {
      return PermissionLevel.NONE;
    }

    // Admins get ADMIN before the availability check, so they see views even if Structure is
    // unavailable to them.
    if (calculatorCache.isAdmin(user)) {
      return PermissionLevel.ADMIN;
    } else if (!calculatorCache.isStructureAvailableToUser(user)) {
      return PermissionLevel.NONE;
    }

    PermissionSubject owner = view.getOwner();
    // The owner shortcut needs a non-null user here, unlike getPermission0.
    if (owner != null && user != null && userMatches(user, owner)) {
      return PermissionLevel.ADMIN;
    }

    // Views pass no bean or accessor, so any apply rule in a view's permissions leaves the level
    // unchanged.
    PermissionLevel r = applyPermissions(view.getPermissions(), user, null, null, null, PermissionLevel.NONE, false);
    // r can only be null if a matching set-level rule supplies a null level; that case is mapped
    // to NONE.
    return r == null ? PermissionLevel.NONE : r;
  }

  public PermissionLevel getPermission(ImmutableStructureBean structure, ApplicationUser user, @NotNull PermissionsStructureAccessor accessor,
    @NotNull PermissionCalculatorCache calculatorCache)
  {
    if(structure == null) {
      return PermissionLevel.NONE;
    }

    if (myAdminHasAllPermissions && calculatorCache.isAdmin(user)) {
      return PermissionLevel.ADMIN;
    } else if (!calculatorCache.isStructureAvailableToUser(user)) {
      return PermissionLevel.NONE;
    }

    PermissionLevel actualLevel = getPermission0(structure, user, accessor, false);

    // Statistics run after the level is settled and never change the returned value.
    recordApplyRuleStats(structure, user, accessor, actualLevel);

    return actualLevel;
  }

  /**
   * The detailed counter key ends with the string forms of the actual level and the level without
   * apply rules, in that order, so each differing pair is counted separately.
   */
  private void recordApplyRuleStats(ImmutableStructureBean structure, ApplicationUser user, @NotNull PermissionsStructureAccessor accessor, PermissionLevel actualLevel) {
    StructureStatisticsManager statisticsManager = getStatisticsManager();
    if (statisticsManager == null)
      return;
    if (PermissionUtil.hasApplyRule(structure.getPermissions())) {
      statisticsManager.addTotalCountAsync("calcPermissionWithApplyRule");
      // This is a second full calculation, so whenever statistics are enabled structures with
      // apply rules cost twice as much to evaluate.
      PermissionLevel levelWithoutApply = getPermission0(structure, user, accessor, true);
      if (levelWithoutApply != actualLevel) {
        statisticsManager.addTotalCountAsync("calcPermissionWithApplyRuleThatMatters");
        statisticsManager.addTotalCountAsync("calcPermissionWithApplyRuleThatMatters." + actualLevel + "." + levelWithoutApply);
        statisticsManager.recordUserAsync("usersAffectedByApplyRule", user);
      }
    } else {
      statisticsManager.addTotalCountAsync("calcPermissionWithoutApplyRule");
    }
  }

  private StructureStatisticsManager getStatisticsManager() {
    StructureStatisticsManager sm = myStatisticsManager;
    if (sm == null) {
      List<StructureStatisticsManager> list = JiraComponents.getPluginAccessor().getEnabledModulesByClass(StructureStatisticsManager.class);
      // A manager is used only when exactly one enabled module is found; otherwise null is
      // returned and the lookup is repeated on the next call.
      if (list != null && list.size() == 1) {
        sm = list.get(0);
        myStatisticsManager = sm;
      }
    }
    return sm;
  }

  @NotNull
  private PermissionLevel getPermission0(ImmutableStructureBean structure, ApplicationUser user, PermissionsStructureAccessor accessor, boolean skipApplyRules) {
    PermissionSubject owner = structure.getOwner();
    // The owner match also runs for a null user, so an owner subject of Anyone gives ADMIN to
    // everybody.
    if (owner != null && userMatches(user, owner)) {
      return PermissionLevel.ADMIN;
    }

    // A null stack marks the top-level structure; applyPermission creates the stack on the first
    // apply rule.
    PermissionLevel r = applyStructurePermissions(structure, user, null, accessor, PermissionLevel.NONE, skipApplyRules);
    return r == null ? PermissionLevel.NONE : r;
  }

  public boolean isStructureAvailable(ApplicationUser user) {
    return myConfiguration.isStructureAvailable(user);
  }

  public boolean isStructureCreationAllowed(ApplicationUser user) {
    return myConfiguration.isStructureCreationAllowed(user);
  }

  public boolean isSynchronizersConfigureAllowed(ApplicationUser user) {
    return myConfiguration.isSynchronizationAllowed(user);
  }

  public boolean isAutomationAccessAllowed(ApplicationUser user) {
    return myConfiguration.isAutomationAccessAllowed(user);
  }

  /**
   * Both automation access and the specific generator permission are required.
   */
  public boolean isGeneratorConfigurationAllowed(ApplicationUser user) {
    return myConfiguration.isAutomationAccessAllowed(user)
      && myConfiguration.isAllowed(CoreAppPermissions.CONFIGURE_GENERATORS, user);
  }

  public boolean isEffectorConfigurationAllowed(ApplicationUser user) {
    return myConfiguration.isAutomationAccessAllowed(user)
      && myConfiguration.isAllowed(CoreAppPermissions.CONFIGURE_EFFECTORS, user);
  }

  public boolean isEffectorExecutionAllowed(ApplicationUser user) {
    return myConfiguration.isAllowed(CoreAppPermissions.EXECUTE_EFFECTORS, user) &&
      myGlobalPermissionManager.hasPermission(GlobalPermissionKey.BULK_CHANGE, user);
  }

  /**
   * Requires configuration rights, execution rights including bulk change, and the extra
   * on-queries permission.
   */
  public boolean isEffectorExecutionAllowedOnQueries(ApplicationUser user) {
    return isEffectorConfigurationAllowed(user) &&
      isEffectorExecutionAllowed(user) &&
      myConfiguration.isAllowed(CoreAppPermissions.EXECUTE_EFFECTORS_ON_QUERIES, user);
  }

  public boolean isManageGlobalSavedColumnsAllowed(ApplicationUser user) {
    return myGlobalPermissionManager.hasPermission(GlobalPermissionKey.CREATE_SHARED_OBJECTS, user)
      && myConfiguration.isAllowed(CoreAppPermissions.MANAGE_GLOBAL_SAVED_COLUMNS, user);
  }

  public boolean isAdmin(ApplicationUser user) {
    // A null user is never an admin, so the global permission manager is not asked about it.
    return user != null && myGlobalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
  }

  private PermissionLevel applyStructurePermissions(@NotNull ImmutableStructureBean bean, ApplicationUser user, @Nullable LongArray stack,
    @NotNull PermissionsStructureAccessor accessor, PermissionLevel pass, boolean skipApplyRules)
  {
    return applyPermissions(bean.getPermissions(), user, bean, stack, accessor, pass, skipApplyRules);
  }

  private PermissionLevel applyPermissions(@Nullable List<PermissionRule> permissions, @Nullable ApplicationUser user,
    @Nullable ImmutableStructureBean bean, @Nullable LongArray stack, @Nullable PermissionsStructureAccessor accessor,
    @NotNull PermissionLevel pass, boolean skipApplyRules)
  {
    // A null list returns the starting level unchanged. Example: rules [group G → ADMIN, Anyone →
    // NONE] give NONE to every user, because the later Anyone rule matches everyone and overwrites
    // ADMIN.
    if (permissions != null) {
      for(PermissionRule permission : permissions) {
        if (skipApplyRules && permission instanceof PermissionRule.ApplyStructure)
          continue;
        pass = applyPermission(permission, user, pass, bean, accessor, stack);
      }
    }
    return pass;
  }

  private PermissionLevel applyPermission(PermissionRule permission, ApplicationUser user, PermissionLevel pass,
    @Nullable ImmutableStructureBean bean, @Nullable PermissionsStructureAccessor accessor, LongArray stack)
  {
    // Null entries are skipped without changing the running level.
    if(permission == null) {
      return pass;
    } if (permission instanceof PermissionRule.SetLevel) {
      PermissionRule.SetLevel setLevel = (PermissionRule.SetLevel) permission;
      return userMatches(user, setLevel.getSubject()) ? setLevel.getLevel() : pass;
    } else if(permission instanceof PermissionRule.ApplyStructure) {
      // With no bean or accessor, as for view permissions, apply rules are ignored.
      if (bean == null || accessor == null)
        return pass;
      Long appliedId = ((PermissionRule.ApplyStructure) permission).getStructureId();
      if (appliedId == null)
        return pass;
      // Copying keeps sibling apply rules independent: each one's stack holds only its own chain
      // of ancestors, not ids added while following an earlier sibling.
      stack = stack == null ? new LongArray() : LongArray.copy(stack);
      long currentId = bean.getId();
      // The current id is not yet on the stack, hence the separate self-check. Example: structure
      // 1 applies 2 and 2 applies 1; at structure 2 the stack is [1], so id 1 is found and the
      // cycle is logged with the level unchanged.
      if(appliedId != currentId && !stack.contains(appliedId)) {
        stack.add(currentId);
        ImmutableStructureBean appliedBean = accessor.getStructureBeanOrNull(appliedId);
        // If the accessor returns no bean for the id, the rule is skipped.
        if(appliedBean == null) {
          return pass;
        }
        // The applied structure's rules continue from the current level, so they can override
        // earlier rules here and later rules here can override them. Its owner is not considered,
        // and its own apply rules are never skipped, even during the statistics recalculation.
        return applyStructurePermissions(appliedBean, user, stack, accessor, pass, false);
      } else {
        logger.error("permissions dependency cycle " + stack + " -> " + appliedId);
        return pass;
      }
    } else {
      logger.warn("unknown permission of type " + permission.getClass());
      return pass;
    }
  }

  private boolean userMatches(ApplicationUser user, PermissionSubject subject) {
    if (subject == null)
      return false;
    else if (subject instanceof PermissionSubject.Anyone) {
      return true;
    } else if (subject instanceof PermissionSubject.JiraUser) {
      String userKey = ((PermissionSubject.JiraUser) subject).getUserKey();
      return Util.equals(userKey, JiraUsers.getKeyFor(user));
    } else if (subject instanceof PermissionSubject.JiraGroup) {
      String groupName = ((PermissionSubject.JiraGroup) subject).getGroupName();
      return myGroupManager.isUserInGroup(user, groupName);
    } else if (subject instanceof PermissionSubject.ProjectRole) {
      PermissionSubject.ProjectRole s = (PermissionSubject.ProjectRole) subject;
      // An id of 0 (any project or any role) never matches, so such rules grant nothing.
      if(s.getProjectId() == 0 || s.getRoleId() == 0) {
        return false;
      }

      // A project or role that no longer exists makes the subject match nobody.
      Project project = myProjectManager.getProjectObj(s.getProjectId());
      if (project == null)
        return false;
      ProjectRole role = myProjectRoleManager.getProjectRole(s.getRoleId());
      if (role == null)
        return false;
      return myProjectRoleManager.isUserInProjectRole(user, role, project);
    } else {
      logger.warn("unknown permission subject of type " + subject.getClass());
      return false;
    }
  }

  /**
   * Returns true at the first enabled project with create-issue permission; an empty project list
   * gives false.
   */
  public boolean isCreateIssueAllowedInEnabledProject(ApplicationUser user) {
    List<Project> projects = myConfiguration.getCurrentlyEnabledProjects();
    for (Project project : projects) {
      if (myPermissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, user))
        return true;
    }
    return false;
  }

  public long getSingleViewableStructureId(@Nullable ApplicationUser user,@NotNull PermissionsStructureAccessor accessor) {
    // Returns 0 when Structure is unavailable to the user, without asking the accessor; otherwise
    // the accessor's boxed result goes through StructureUtil.nnl to produce a primitive long.
    if (!isStructureAvailable(user)) {
      return 0;
    }
    return StructureUtil.nnl(accessor.calculateSingleViewableStructureId());
  }
}
