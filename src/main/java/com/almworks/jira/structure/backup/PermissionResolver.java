/*
 * Turns permission rules and owners from a backup into rules that refer to users, groups, project
 * roles and structures known here, collecting warnings as localized text along the way. Each entry
 * point either resolves raw backup references through the abstract resolveUser, resolveProject and
 * resolveRole, or, when no backup data is given, validates already built rules and subjects
 * through checkRule, checkSubject, checkUser and checkProjectRole. Rules or subjects that fail are
 * dropped rather than failing the whole call. Warnings go into a LinkedHashSet and are joined into
 * one string by BackupConfigurationUtil.concat before being returned.
 */
package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.backup.BackupXMLReader.EntityPermission;
import com.almworks.jira.structure.backup.BackupXMLReader.ProjectReference;
import com.almworks.jira.structure.backup.BackupXMLReader.RoleReference;
import com.almworks.jira.structure.backup.BackupXMLReader.SubjectReference;
import com.almworks.jira.structure.backup.BackupXMLReader.UserReference;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class PermissionResolver {
  protected final I18nHelper myI18nHelper;
  protected final ItemResolver myItemResolver;

  /**
   * Maps a user key to whether the item resolver finds CoreIdentities.user(key). It is built once
   * in the constructor, wrapped with memoize(), and queried through userExists.
   */
  protected final La<String, Boolean> myUserExists;
  protected final La<String, Boolean> myGroupExists;

  public PermissionResolver(I18nHelper i18nHelper, ItemResolver itemResolver) {
    myI18nHelper = i18nHelper;
    myItemResolver = itemResolver;
    // A null result from resolveUnchecked counts as "does not exist"; no exception is expected
    // from the lookup itself.
    myUserExists = La.adapt((String userKey) -> myItemResolver.resolveUnchecked(CoreIdentities.user(userKey)) != null).memoize();
    myGroupExists = La.adapt((String group) -> myItemResolver.resolveUnchecked(CoreIdentities.group(group)) != null).memoize();
  }

  /**
   * Tries to find a user or a mapping.
   *
   * @param user user reference
   * @return either user key or null if user was not mapped
   */
  @Nullable
  abstract String resolveUser(@Nullable UserReference user, Consumer<I18nText> warnings);

  /**
   * A null group yields null with no warning. Otherwise the name is returned unchanged even if the
   * group is missing, because checkGroup only warns.
   */
  @Nullable
  String resolveGroup(@Nullable String group, Consumer<I18nText> warnings) {
    if (group == null)
      return null;

    checkGroup(group, warnings);
    return group;
  }

  /**
   * Uses the message that includes the user name when the backup recorded one, and the key-only
   * message otherwise.
   */
  protected void warnMissingUser(Consumer<I18nText> warnings, @NotNull UserReference user) {
    if (user.name != null) {
      warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-user", user.key, user.name));
    } else {
      warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-user-key", user.key));
    }
  }

  protected void warnMissingProject(Consumer<I18nText> warnings, @NotNull ProjectReference project) {
    warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-project", project.projectId, project.key, project.name));
  }

  protected void warnMissingRole(Consumer<I18nText> warnings, @NotNull RoleReference role) {
    warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-role", role.roleId, role.name));
  }

  /**
   * Tries to find a project or a mapping.
   *
   * @param project project reference
   * @return either found project ID, or null if project was not mapped
   */
  @Nullable
  abstract Long resolveProject(@Nullable ProjectReference project, Consumer<I18nText> warnings);

  @Nullable
  abstract Long resolveRole(@Nullable RoleReference role, Consumer<I18nText> warnings);

  /**
   * Fields are tried in a fixed order: anyone, user, group, then role, and the first one set
   * decides. Remaining fields are ignored, so a reference with both user and group becomes a user
   * subject. Null is returned for a null reference (no warning) and for any unresolved part (the
   * resolver has already warned).
   */
  @Nullable
  PermissionSubject resolveSubject(@Nullable SubjectReference subject, boolean allowAnyProjectForRole, @NotNull Consumer<I18nText> warnings) {
    if (subject == null)
      return null;

    if (subject.anyone)
      return new PermissionSubject.Anyone();

    if (subject.user != null) {
      String userKey = resolveUser(subject.user, warnings);
      return userKey == null ? null : new PermissionSubject.JiraUser(userKey);
    } else if (subject.group != null) {
      String groupName = resolveGroup(subject.group, warnings);
      // resolveGroup returns its argument unchanged, so subject.group and groupName hold the same
      // name here.
      return groupName == null ? null : new PermissionSubject.JiraGroup(subject.group);
    } else if (subject.role != null) {
      Long roleId = resolveRole(subject.role, warnings);
      if (roleId == null)
        return null; // Already warned

      // Project id 0 stands for a role without a project. checkSubject accepts that value only
      // when allowAnyProjectForRole is true.
      if (subject.project == null)
        return allowAnyProjectForRole ? new PermissionSubject.ProjectRole(0, roleId) : null;

      Long projectId = resolveProject(subject.project, warnings);
      return projectId == null ? null : new PermissionSubject.ProjectRole(projectId, roleId);
    } else {
      // Reached when the reference is not "anyone" and has no user, group or role, for example an
      // empty subject element.
      warnings.accept(new I18nText("s.admin.restore.permissions.warning.bad-subject"));
    }
    return null;
  }

  /**
   * Result of owner resolution. The warnings are already rendered into one string, and an empty
   * string means no warnings.
   */
  static class ResolvedOwner {
    @Nullable final PermissionSubject.JiraUser owner;
    @NotNull final String warnings;

    public ResolvedOwner(@Nullable PermissionSubject.JiraUser owner, @NotNull String warnings) {
      this.owner = owner;
      this.warnings = warnings;
    }
  }

  /**
   * A backup user reference takes priority; otherwise the existing sourceOwner is re-checked. With
   * both null there is no owner and no warning. Only JiraUser owners are accepted. For example, a
   * sourceOwner that is a JiraGroup passes checkSubject but is then replaced by null with a single
   * bad-subject warning.
   */
  @NotNull
  ResolvedOwner resolveOrCheckOwner(@Nullable UserReference user, @Nullable PermissionSubject sourceOwner) {
    if (user == null && sourceOwner == null)
      return new ResolvedOwner(null, "");

    Set<I18nText> warnings = new LinkedHashSet<>();
    PermissionSubject owner =
      user != null ? resolveSubject(SubjectReference.user(user), false, warnings::add) :
        checkSubject(sourceOwner, false, warnings::add) ? sourceOwner :
          null;
    // The cast cannot fail because owner is either null or a JiraUser at this point.
    if (owner == null || owner instanceof PermissionSubject.JiraUser) {
      return new ResolvedOwner((PermissionSubject.JiraUser) owner, BackupConfigurationUtil.concat(myI18nHelper, warnings));
    } else {
      // Warnings collected during resolution are discarded here; only the bad-subject warning is
      // reported.
      return new ResolvedOwner(null, BackupConfigurationUtil.concat(myI18nHelper, Collections.singleton(new I18nText("s.admin.restore.permissions.warning.bad-subject"))));
    }
  }


  /**
   * Surviving rules in input order, plus all warnings joined into one string.
   */
  static class ResolvedPermissions {
    @NotNull final List<PermissionRule> permissions;
    @NotNull final String warnings;

    ResolvedPermissions(@NotNull List<PermissionRule> permissions, @NotNull String warnings) {
      this.permissions = permissions;
      this.warnings = warnings;
    }
  }

  /**
   * Resolves permissions from backup
   *
   * @param permissions backup permissions. Can be null
   * @param sourceRules source rules that will be checked if backup permissions are null
   * @return resolved permission rules together with the collected warnings
   */
  @NotNull
  ResolvedPermissions resolveOrCheckPermissions(
    @Nullable List<EntityPermission> permissions,
    @NotNull List<PermissionRule> sourceRules,
    @Nullable Predicate<Long> allowApplyStructureIds) {
    // Insertion order is kept, and warnings the set considers equal are reported once.
    Set<I18nText> warnings = new LinkedHashSet<>();
    // Only null selects the check path. An empty backup list resolves to no rules, and sourceRules
    // are then ignored.
    List<PermissionRule> rules =
      permissions != null
        ? resolvePermissions(permissions, allowApplyStructureIds, warnings)
        : checkPermissions(sourceRules, allowApplyStructureIds, warnings);
    return new ResolvedPermissions(rules, BackupConfigurationUtil.concat(myI18nHelper, warnings));
  }

  @NotNull
  private List<PermissionRule> resolvePermissions(
    @NotNull List<EntityPermission> permissions,
    @Nullable Predicate<Long> allowApplyStructureIds,
    @NotNull Collection<I18nText> warnings) {
    // Rules that resolve to null are filtered out; the rest keep their backup order.
    return permissions
      .stream()
      .map(permission -> resolveRule(permission, allowApplyStructureIds, warnings::add))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  /**
   * A level takes precedence over applyStructureId when both are present. Apply-structure rules
   * are rejected as bad rules whenever no allowApplyStructureIds predicate is supplied.
   */
  @Nullable
  private PermissionRule resolveRule(@Nullable EntityPermission permission, @Nullable Predicate<Long> allowApplyStructureIds, @NotNull Consumer<I18nText> warnings) {
    if (permission == null)
      return null;

    if (permission.level != null) {
      PermissionSubject subject = resolveSubject(permission.subject, false, warnings);
      if (subject == null)
        return null; // Already warned

      // A level that maps to NONE is warned about, but the SetLevel rule is still returned with
      // NONE.
      PermissionLevel level = PermissionLevel.fromSerial(permission.level);
      if (level == PermissionLevel.NONE)
        warnings.accept(new I18nText("s.admin.restore.permissions.warning.bad-level"));

      return new PermissionRule.SetLevel(subject, level);
    } else if (permission.applyStructureId != null && allowApplyStructureIds != null) {
      if (allowApplyStructureIds.test(permission.applyStructureId))
        return new PermissionRule.ApplyStructure(permission.applyStructureId);

      warnings.accept(new I18nText("s.admin.migrate.permissions.warning.apply-structure"));
      return null;
    } else {
      warnings.accept(new I18nText("s.admin.restore.permissions.warning.bad-rule"));
      return null;
    }
  }

  /**
   * A null key is reported as absent without consulting the resolver.
   */
  boolean userExists(@Nullable String userKey) {
    return userKey != null && myUserExists.la(userKey);
  }

  abstract boolean checkUser(@NotNull String userKey, @NotNull Consumer<I18nText> warnings);

  /**
   * Because this always returns true, a group subject passes checkSubject whenever its name is
   * non-null.
   */
  boolean checkGroup(@NotNull String groupName, @NotNull Consumer<I18nText> warnings) {
    if (!myGroupExists.la(groupName))
      warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-group", groupName));
    // A missing group is only reported as a warning, the group is still considered valid
    return true;
  }

  abstract boolean checkProjectRole(long projectId, long roleId, @NotNull Consumer<I18nText> warnings);

  /**
   * Roles without a project are never allowed on this path, since allowAnyProjectForRole is passed
   * as false.
   */
  private List<PermissionRule> checkPermissions(@NotNull List<PermissionRule> permissionRules, @Nullable Predicate<Long> allowApplyStructureIds, @NotNull Collection<I18nText> warnings) {
    return permissionRules
      .stream()
      .filter(rule -> checkRule(rule, false, allowApplyStructureIds, warnings::add))
      .collect(Collectors.toList());
  }

  /**
   * A SetLevel rule with a null subject falls through to the bad-rule warning, as does any
   * ApplyStructure rule when the predicate is null.
   */
  private boolean checkRule(PermissionRule rule, boolean allowAnyProjectForRole, @Nullable Predicate<Long> allowApplyStructureIds, @NotNull Consumer<I18nText> warnings) {
    if (rule instanceof PermissionRule.SetLevel) {
      PermissionSubject subject = ((PermissionRule.SetLevel) rule).getSubject();
      if (subject != null) {
        return checkSubject(subject, allowAnyProjectForRole, warnings);
      }
    }
    if (rule instanceof PermissionRule.ApplyStructure && allowApplyStructureIds != null) {
      if (allowApplyStructureIds.test(((PermissionRule.ApplyStructure) rule).getStructureId())) {
        return true;
      }
      warnings.accept(new I18nText("s.admin.migrate.permissions.warning.apply-structure"));
      return false;
    }
    warnings.accept(new I18nText("s.admin.restore.permissions.warning.bad-rule"));
    return false;
  }

  /**
   * The visitor starts with a null carry. Boolean.TRUE.equals turns a null visitor result into
   * false.
   */
  private boolean checkSubject(@NotNull PermissionSubject subject, boolean allowAnyProjectForRole, @NotNull Consumer<I18nText> warnings) {
    return Boolean.TRUE.equals(subject.visit(new PermissionSubject.Visitor<Boolean>() {
      @Override
      public Boolean onAnyone(PermissionSubject.Anyone anyone, Boolean carry) {
        return true;
      }

      @Override
      public Boolean onUser(PermissionSubject.JiraUser user, Boolean carry) {
        return user.getUserKey() != null && checkUser(user.getUserKey(), warnings);
      }

      @Override
      public Boolean onGroup(PermissionSubject.JiraGroup group, Boolean carry) {
        return group.getGroupName() != null && checkGroup(group.getGroupName(), warnings);
      }

      @Override
      public Boolean onProjectRole(PermissionSubject.ProjectRole projectRole, Boolean carry) {
        // Non-positive role ids and negative project ids are rejected without adding a warning.
        if (projectRole.getRoleId() <= 0 || projectRole.getProjectId() < 0) {
          return false;
        }
        // Project id 0 means a role without a project; it is valid only if the caller allows it.
        if (projectRole.getProjectId() == 0 && !allowAnyProjectForRole) {
          warnings.accept(new I18nText("s.admin.restore.permissions.warning.bad-subject"));
          return false;
        }
        return checkProjectRole(projectRole.getProjectId(), projectRole.getRoleId(), warnings);
      }
    }, null));
  }
}
