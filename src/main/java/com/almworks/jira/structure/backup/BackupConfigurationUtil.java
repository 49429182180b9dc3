/*
 * Applies the configuration section of a backup to a live StructureConfiguration. The
 * enabled-project setting and the subject list of each app permission are resolved against the
 * current system through a PermissionResolver. They are then written into the configuration even
 * when only some entries resolved. When a stored flag is missing or an entry fails to resolve, the
 * errors container gets one localized problem for that setting, with the resolver's warnings
 * joined into its text by concat. Projects are applied first, then each permission on its own, so
 * an unknown permission does not stop the others.
 */
package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

class BackupConfigurationUtil {
  /**
   * Loads whatever structure configuration from the given <code>configuration</code> into the given
   * <code>structureConfiguration</code>. If any problem occurs, reports it to the <code>errorsContainer</code>
   *
   * @param structureConfiguration the configuration to load settings into
   * @param i18nHelper the {@link I18nHelper} to localize all possible messages
   * @param errorsContainer where to report possible problems
   * @param configuration stored structure configuration
   * @param resolver resolves projects and permission subjects to the ones in the current system
   */
  public static void processConfiguration(StructureConfiguration structureConfiguration, I18nHelper i18nHelper,
    ErrorsContainerImpl errorsContainer, BackupXMLReader.ConfigurationBean configuration, PermissionResolver resolver)
  {
    // A null enabledProjects section leaves the project settings in structureConfiguration
    // untouched.
    checkAndLoadProjects(structureConfiguration, i18nHelper, errorsContainer, configuration.enabledProjects, resolver);

    // Null permission entries are skipped inside checkAndLoadPermission rather than here.
    for (BackupXMLReader.PluginPermission permission : configuration.permissions) {
      checkAndLoadPermission(structureConfiguration, i18nHelper, errorsContainer, permission, resolver);
    }
  }

  /**
   * Resolves each backed-up project to an id in this system and stores the enabled-for-all flag
   * and the resolved ids. Projects that fail to resolve are dropped, not stored.
   */
  private static void checkAndLoadProjects(StructureConfiguration structureConfiguration, I18nHelper i18nHelper,
    ErrorsContainerImpl errorsContainer,
    BackupXMLReader.EnabledProjects enabledProjects, PermissionResolver resolver)
  {
    if (enabledProjects == null) {
      return;
    }

    List<I18nText> warnings = new ArrayList<>();
    // A project the resolver cannot map comes back null and is filtered out, so a size mismatch
    // below means some were lost. The resolver can also add warnings through the callback.
    List<Long> projectIds = enabledProjects.projects.stream()
      .map(p -> resolver.resolveProject(p, warnings::add))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());

    // One warning covers the whole setting: the all flag was absent, a project was dropped, or the
    // resolver warned. For example, 3 stored projects with 2 resolved give a warning even with no
    // resolver messages.
    if (enabledProjects.all == null || enabledProjects.projects.size() != projectIds.size() || !warnings.isEmpty()) {
      String settingName = i18nHelper.getText("str.admin.config.projects.title");
      String details = concat(i18nHelper, warnings);
      String warningText;
      // An empty details string means no resolver messages, so the generic unresolved-projects
      // text is used instead of embedding details.
      if (details.isEmpty()) {
        warningText = i18nHelper.getText("str.admin.migrate.unresolved-projects", settingName);
      } else {
        warningText = i18nHelper.getText("str.admin.migrate.unresolved-configuration", settingName, details);
      }
      errorsContainer.reportProblem(warningText);
    }

    // When the stored all flag is null it is inferred from the list: an empty list means enabled
    // for all projects, a non-empty one means only the picked ones.
    boolean enabledForAll = StructureUtil.nnv(enabledProjects.all, enabledProjects.projects.isEmpty());
    structureConfiguration.setEnabledForAllProjects(enabledForAll);
    structureConfiguration.setPickedProjectIds(projectIds);
  }

  /**
   * Maps the permission name to a known app permission, resolves its subjects, and stores the
   * anyone flag and the resolved subjects.
   */
  private static void checkAndLoadPermission(StructureConfiguration configuration, I18nHelper i18nHelper,
      ErrorsContainerImpl errorsContainer, BackupXMLReader.PluginPermission permission, PermissionResolver resolver)
  {
    if (permission == null)
      return;
    StructureAppPermission appPermission = CoreAppPermissions.byKey(permission.name);
    // A name unknown to CoreAppPermissions is reported and nothing is stored for that permission.
    if (appPermission == null) {
      errorsContainer.reportProblem(i18nHelper.getText("str.admin.migrate.unknown-permission", permission.name));
      return;
    }

    // A LinkedHashSet drops repeated warnings but keeps their order, so one message produced by
    // several subjects appears once in the report.
    Set<I18nText> warnings = new LinkedHashSet<>();
    // Subjects that cannot be resolved come back null and are dropped, so the size comparison
    // below detects them.
    List<PermissionSubject> subjects = permission.subjects.stream()
      .map(s -> resolver.resolveSubject(s, true, warnings::add))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());

    if (permission.enabledForAnyone == null || subjects.size() != permission.subjects.size() || !warnings.isEmpty()) {
      String settingKey = "str.admin.config.permission.+" + appPermission.getKey() + "+.section-title";
      String settingName = i18nHelper.getText(settingKey);
      String details = concat(i18nHelper, warnings);
      String warningText;
      if (details.isEmpty()) {
        warningText = i18nHelper.getText("str.admin.migrate.unresolved-permission", settingName);
      } else {
        warningText = i18nHelper.getText("str.admin.migrate.unresolved-configuration", settingName, details);
      }
      errorsContainer.reportProblem(warningText);
    }

    // As for projects, a missing flag with no stored subjects means the permission is allowed for
    // anyone.
    boolean enabledForAll = StructureUtil.nnv(permission.enabledForAnyone, permission.subjects.isEmpty());
    configuration.setAllowedForAnyone(appPermission, enabledForAll);
    configuration.setPermissionSubjects(appPermission, subjects);
  }

  /**
   * Localizes each warning with its own key and arguments and joins the results with ", ". An
   * empty collection gives an empty string, which callers test to choose the generic message.
   */
  @NotNull
  public static String concat(I18nHelper i18nHelper, Collection<I18nText> warnings) {
    return warnings.stream()
      .map(i18nText -> i18nHelper.getText(i18nText.getI18nKey(), i18nText.getArguments()))
      .collect(Collectors.joining(", "));
  }
}
