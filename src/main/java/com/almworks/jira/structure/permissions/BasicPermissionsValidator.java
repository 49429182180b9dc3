/*
 * Checks a list of permission rules before they are stored, rejecting rule subjects the current
 * user cannot see and, by default, every apply-structure rule. validate fetches the current user's
 * groups, structure projects and roles once, then hands each rule to a dispatcher. The dispatcher
 * sends set-level rules to checkSetLevelRule and apply rules to checkApplicationRule.
 * checkSetLevelRule runs a visitor over the rule's subject and throws the exception it returns, if
 * any. Subclasses can override error, checkSetLevelRule and checkApplicationRule to attach the
 * entity id or to accept apply rules.
 */
package com.almworks.jira.structure.permissions;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Use this class to validate permissions as much as possible, without any Structure object.
 */
public class BasicPermissionsValidator {
  protected final StructurePluginHelper myHelper;

  public BasicPermissionsValidator(StructurePluginHelper helper) {
    myHelper = helper;
  }


  /**
   * Stops at the first failing rule by throwing its exception, so an empty list always passes;
   * entityId may be null and is only handed on to error.
   */
  public void validate(@Nullable Long entityId, List<PermissionRule> rules) throws StructureException {
    // acquire once - reduce performance overhead on many permission checks
    List<Group> groups = myHelper.getAvailableGroupsForCurrentUser();
    List<Project> projects = myHelper.getStructureProjectsForCurrentUser();
    List<ProjectRole> roles = myHelper.getAvailableRoles();
    for (PermissionRule rule : rules) {
      checkPermissionRuleAllowed(entityId, rule, groups, projects, roles);
    }
  }

  /**
   * The base version ignores the entity id and just starts a builder for the given error;
   * overriding this is how a subclass can tie errors to an entity.
   */
  protected StructureException.Builder error(StructureError error, Long entity) {
    return error.builder();
  }


  /**
   * Null rules and rules of any other type fail both instanceof tests and so pass with no check.
   */
  private void checkPermissionRuleAllowed(Long entityId, PermissionRule rule, List<Group> groups, List<Project> projects, List<ProjectRole> roles)
    throws StructureException
  {
    if (rule instanceof PermissionRule.ApplyStructure) {
      checkApplicationRule(entityId, (PermissionRule.ApplyStructure) rule);
    } else if (rule instanceof PermissionRule.SetLevel) {
      checkSetLevelRule(entityId, (PermissionRule.SetLevel) rule, groups, projects, roles);
    }
  }


  protected void checkSetLevelRule(final Long entityId, PermissionRule.SetLevel rule,
    final List<Group> groups, final List<Project> projects, final List<ProjectRole> roles) throws StructureException
  {
    PermissionSubject subject = rule.getSubject();
    if (subject == null)
      throw StructureErrors.INVALID_PARAMETER.withMessage("permission rule has null subject");

    // Each visitor branch returns null to accept the subject or a built exception to reject it;
    // the carry argument starts as null and is never read.
    Util.throwIfNotNull(subject.visit(new PermissionSubject.Visitor<StructureException>() {
      public StructureException onAnyone(PermissionSubject.Anyone anyone, StructureException carry) {
        return null;
      }

      // A user subject passes only if the current user holds the user-picker global permission and
      // the key resolves to an existing user; both failures produce the same error and message.
      public StructureException onUser(PermissionSubject.JiraUser user, StructureException carry) {
        boolean curUserCannotBrowseUsers = !myHelper.getGlobalPermissionManager()
          .hasPermission(GlobalPermissionKey.USER_PICKER, StructureAuth.getUser());
        String userKey = user.getUserKey();
        boolean userDoesNotExist = StructureUtil.getUserByKey(userKey) == null;
        if (!curUserCannotBrowseUsers && !userDoesNotExist)
          return null;
        // user should be more or less accessible in jira - it is within user picker scope
        return error(InternalErrors.USER_NOT_EXISTS_OR_INACCESIBLE, entityId)
          .withLocalizedMessage("s.manage.perm.error.nouser", userKey);
      }

      public StructureException onGroup(PermissionSubject.JiraGroup group, StructureException carry) {
        String groupName = group.getGroupName();
        // The group must be one of those fetched in validate for the current user, so a group that
        // exists but is not in that list is rejected too.
        if (JiraFunc.GROUP_NAME.indexOf(groups, groupName) < 0)
          return error(InternalErrors.GROUP_NOT_EXISTS_OR_INACCESSIBLE, entityId)
            .withLocalizedMessage("s.manage.perm.error.nogroup", groupName);
        return null;
      }

      public StructureException onProjectRole(PermissionSubject.ProjectRole pr, StructureException carry) {
        // pr.getProjectId() can be 0 (any project), user mistake
        if (pr.getProjectId() == 0)
          return error(StructureErrors.INVALID_PARAMETER, entityId).withLocalizedMessage("any project role is unsupported here");
        // The project must be among the current user's structure projects, and the role id is then
        // checked only against the list of available roles, not against that project.
        if (JiraFunc.PROJECT_ID.indexOf(projects, pr.getProjectId()) < 0)
          return error(InternalErrors.PROJECT_NOT_EXISTS_OR_INACCESSIBLE, entityId)
            .withLocalizedMessage("s.manage.perm.error.noproject", String.valueOf(pr.getProjectId()));
        if (JiraFunc.PROJECTROLE_ID.indexOf(roles, pr.getRoleId()) < 0)
          return error(InternalErrors.PROJECT_ROLE_NOT_EXISTS_OR_INACCESSIBLE, entityId)
            .withLocalizedMessage("s.manage.perm.error.norole", String.valueOf(pr.getRoleId()));
        return null;
      }
    }, null));
  }


  /**
   * Because this always throws, any rule list holding an apply rule fails validation unless a
   * subclass overrides this method.
   */
  protected void checkApplicationRule(Long entityId, PermissionRule.ApplyStructure rule) throws StructureException {
    // default implementation does not allow to inherit permissions from other structures
    throw error(InternalErrors.APPLY_RULE_NOT_APPLICABLE, entityId).withLocalizedMessage("s.manage.perm.error.noapply");
  }
}
