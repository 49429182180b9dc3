package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values the user can pick for fields with a fixed set of values: statuses, priorities,
 * resolutions, issue types and versions of the projects the current user may browse. An option's
 * id is the id of the value; versions are labelled with their project's key.
 */
public class FieldOptionsManager {
  private static final List<String> SUPPORTED_FIELDS = Arrays.asList("status", "priority", "resolution", "issuetype", "fixVersions", "versions");

  private final FieldManager myFieldManager;
  private final ConstantsManager myConstantsManager;
  private final ProjectManager myProjectManager;
  private final VersionManager myVersionManager;
  private final PermissionManager myPermissionManager;

  public FieldOptionsManager(FieldManager fieldManager, ConstantsManager constantsManager, ProjectManager projectManager,
    VersionManager versionManager, PermissionManager permissionManager)
  {
    myFieldManager = fieldManager;
    myConstantsManager = constantsManager;
    myProjectManager = projectManager;
    myVersionManager = versionManager;
    myPermissionManager = permissionManager;
  }

  @NotNull
  public List<Field> getSupportedFields() {
    return SUPPORTED_FIELDS.stream().map(myFieldManager::getField).filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * @param query text that the label of an option contains, ignoring case; "" for all
   * @param limit the most options to give, or null for all
   */
  @NotNull
  public List<FieldOption> getFieldValues(@NotNull String fieldId, @NotNull String query, @Nullable Integer limit) {
    String lowerQuery = query.toLowerCase(Locale.ROOT);
    return options(fieldId)
      .filter(o -> o.label.toLowerCase(Locale.ROOT).contains(lowerQuery))
      .limit(limit == null ? Long.MAX_VALUE : limit)
      .collect(Collectors.toList());
  }

  /**
   * @return the options with the given ids, those that exist
   */
  @NotNull
  public List<FieldOption> getFieldValues(@NotNull String fieldId, @NotNull List<String> ids) {
    Set<String> idSet = new HashSet<>(ids);
    return options(fieldId).filter(o -> idSet.contains(o.id)).collect(Collectors.toList());
  }

  private Stream<FieldOption> options(String fieldId) {
    switch (fieldId) {
    case "status":
      return constants(myConstantsManager.getStatuses());
    case "priority":
      return constants(myConstantsManager.getPriorities());
    case "resolution":
      return constants(myConstantsManager.getResolutions());
    case "issuetype":
      return constants(myConstantsManager.getAllIssueTypeObjects());
    case "fixVersions":
    case "versions":
      List<FieldOption> versions = new ArrayList<>();
      for (Project project : myProjectManager.getProjectObjects()) {
        if (!myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, StructureAuth.getUser())) continue;
        for (Version version : myVersionManager.getVersions(project.getId())) {
          versions.add(new FieldOption(String.valueOf(version.getId()), project.getKey() + " " + version.getName()));
        }
      }
      return versions.stream();
    default:
      return Stream.empty();
    }
  }

  private static Stream<FieldOption> constants(Collection<? extends IssueConstant> constants) {
    return constants.stream().map(c -> new FieldOption(c.getId(), c.getNameTranslation()));
  }
}
