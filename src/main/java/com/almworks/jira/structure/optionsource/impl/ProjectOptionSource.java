/*
 * Adapts Jira projects into selectable options. Each project is identified by its numeric id,
 * named by its key, labelled with a localized string of name and key, and shown with a small
 * project avatar. Lookups by id or key go through the project manager and then through
 * nullIfInvalid. Projects fall into an archived, recent or all group, and the comparator ranks
 * those groups before ordering by project name. Suggestions are the current user's recent
 * projects, turned back into projects through getById.
 */
package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.RecentsSearchService;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectOptionSource extends AbstractOptionSource<Project> {
  /**
   * Rank of each group key for getComparator; the keys must equal the strings getGroupI18nKey
   * returns, or a project's group finds no rank here.
   */
  private static final Map<String, Integer> GROUPS_ORDER = ImmutableMap.of(
    "s.w.options.group.projects.recent", 1,
    "s.w.options.group.projects.all", 2,
    "s.w.options.group.projects.archived", 3
  );

  //region Fields
  @NotNull
  private final ProjectManager myProjectManager;
  @NotNull
  private final AvatarService myAvatarService;
  @NotNull
  private final RecentsSearchService myRecentsSearchService;
  @NotNull
  private final I18nHelper myI18nHelper;
  @Nullable
  private final ApplicationUser myUser;
  //endregion

  //region Constructors
  public ProjectOptionSource(@NotNull OptionSourceSpec sourceSpec,
      @NotNull Supplier<Collection<Project>> collectionSupplier,
      @Nullable Predicate<Project> filter,
      @NotNull ProjectManager projectManager,
      @NotNull AvatarService avatarService,
      @NotNull RecentsSearchService recentsSearchService,
      @NotNull I18nHelper i18nHelper,
      @Nullable ApplicationUser user)
  {
    super(sourceSpec, collectionSupplier, filter, null, "s.w.planning-task.project.placeholder");

    myProjectManager = projectManager;
    myAvatarService = avatarService;
    myRecentsSearchService = recentsSearchService;
    myI18nHelper = i18nHelper;
    myUser = user;
  }
  //endregion

  //region AbstractOptionSource
  @Override
  @NotNull
  public Object getId(@NotNull Project option) {
    // The numeric id is what getById reads back with getSingleLong, so getId and getById
    // round-trip.
    return option.getId();
  }

  @Override
  @NotNull
  public String getName(@NotNull Project option) {
    // The key, not the display name, serves as the option name because getByName looks projects up
    // by key.
    return option.getKey();
  }

  @Override
  @NotNull
  public String getLabel(@NotNull Project project) {
    return myI18nHelper.getText("s.manage.edit.select.projects.html", project.getName(), project.getKey());
  }

  @Override
  @Nullable
  public String getIconURL(@NotNull Project project) {
    return myAvatarService.getProjectAvatarURL(project, Avatar.Size.SMALL).toString();
  }

  @Override
  public boolean hasIcons() {
    return true;
  }

  @Override
  @Nullable
  public String getGroupI18nKey(@NotNull Project project) {
    // Checked first so an archived project lands in the archived group even when it is also in the
    // user's history.
    if (project.isArchived()) {
      return "s.w.options.group.projects.archived";
    }
    // The history holds ids as strings, so the id is converted before the lookup; project 10000
    // matches the entry "10000". The recents service is queried again on every call.
    return myRecentsSearchService.getRecents(UserHistoryItem.PROJECT, myUser).contains(String.valueOf(project.getId()))
        ? "s.w.options.group.projects.recent"
        : "s.w.options.group.projects.all";
  }

  @Override
  @Nullable
  public Project getById(@NotNull Object id) {
    return nullIfInvalid(myProjectManager.getProjectObj(StructureUtil.getSingleLong(id)));
  }

  @Override
  @Nullable
  public Project getByName(@NotNull String key) {
    return nullIfInvalid(myProjectManager.getProjectObjByKey(key));
  }

  @Override
  @NotNull
  public Comparator<Project> getComparator() {
    // The cast selects the key-extractor overload of thenComparing. Projects with the same group
    // rank are then ordered by name, so two recent projects sort alphabetically.
    return createGroupComparator(GROUPS_ORDER, 0).thenComparing((Function<Project, String>) Project::getName);
  }

  @Override
  @NotNull
  public Collection<Project> getSuggestions() {
    // Each stored history entry is resolved through getById, which applies the same validity check
    // as direct lookups.
    return myRecentsSearchService.getRecents(UserHistoryItem.PROJECT, myUser, this::getById);
  }
  //endregion
}
