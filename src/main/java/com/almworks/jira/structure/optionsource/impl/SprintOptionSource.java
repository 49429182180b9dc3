/*
 * Exposes agile sprints as options. A sprint is identified by its sprint id, named by its sprint
 * name, and labelled with the name as formatted by the GreenHopper integration for the current
 * user. When the shouldCheckProject supplier returns true, sprints whose board appears among the
 * boards suggested for the spec's project and user form a suggestions group. That group sorts
 * ahead of all other sprints and is the only source of suggestions. When the supplier returns
 * false, no sprint is grouped and no suggestions are offered.
 */
package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.SuggestedSprintBoardsService;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.SprintServicesWrapper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SprintOptionSource extends AbstractOptionSource<Sprint> {
  //region Fields
  @NotNull
  private final SprintServicesWrapper mySprintServicesWrapper;
  @NotNull
  private final GreenHopperIntegration myGreenHopperIntegration;
  @NotNull
  private final SuggestedSprintBoardsService mySuggestedSprintBoardsService;
  @Nullable
  private final ApplicationUser myUser;
  /**
   * Read on each getGroupI18nKey and getSuggestions call rather than once, so its answer may
   * differ between calls; both methods dereference it, so it must not be null.
   */
  private final Supplier<Boolean> myShouldCheckProject;
  //endregion

  //region Constructors
  public SprintOptionSource(@NotNull OptionSourceSpec sourceSpec,
      @NotNull Supplier<Collection<Sprint>> collectionSupplier,
      @Nullable Predicate<Sprint> filter,
      @NotNull SprintServicesWrapper sprintServicesWrapper,
      @NotNull GreenHopperIntegration greenHopperIntegration,
      @NotNull SuggestedSprintBoardsService suggestedSprintBoardsService,
      @Nullable ApplicationUser user,
      Supplier<Boolean> shouldCheckProject)
  {
    super(sourceSpec, collectionSupplier, filter, null, "s.w.planning-task.sprint.placeholder");

    mySprintServicesWrapper = sprintServicesWrapper;
    myGreenHopperIntegration = greenHopperIntegration;
    mySuggestedSprintBoardsService = suggestedSprintBoardsService;
    myUser = user;
    myShouldCheckProject = shouldCheckProject;
  }
  //endregion

  //region AbstractOptionSource
  @Override
  @NotNull
  public Object getId(@NotNull Sprint option) {
    return option.getSprintId();
  }

  @Override
  @NotNull
  public String getName(@NotNull Sprint option) {
    return option.getName();
  }

  @Override
  @NotNull
  public String getLabel(@NotNull Sprint option) {
    return myGreenHopperIntegration.formatName(option, myUser);
  }

  @Override
  @Nullable
  public String getGroupI18nKey(@NotNull Sprint option) {
    // A null group key leaves the sprint ungrouped.
    if (!myShouldCheckProject.get()) return null;
    // Membership is decided by the sprint's board (rapid view) id, not the sprint id, so every
    // sprint of a suggested board is grouped.
    return mySuggestedSprintBoardsService.getSuggestions(getSpec().getProjectId(), myUser).contains(option.getRapidViewId())
        ? "s.w.planning-task.relevant-sprints.group.suggestions" : null;
  }

  @Override
  @Nullable
  public Sprint getById(@NotNull Object id) {
    Long longId = StructureUtil.getSingleLong(id);
    // If the id cannot be read as a single long, null is returned without asking the sprint
    // service.
    return longId == null ? null : nullIfInvalid(mySprintServicesWrapper.getSprint(longId));
  }

  @Override
  @NotNull
  public Comparator<Sprint> getComparator() {
    // false sorts before true, so grouped (suggested) sprints come first and each part is ordered
    // by name. A suggested "Sprint 9" precedes an unsuggested "Sprint 1". Each comparison queries
    // the suggestion service through getGroupI18nKey.
    return Comparator.<Sprint, Boolean>comparing(sprint -> getGroupI18nKey(sprint) == null).thenComparing(this::getName);
  }

  @Override
  @NotNull
  public Collection<Sprint> getSuggestions() {
    if (!myShouldCheckProject.get()) return Collections.emptyList();
    // The suggested board ids are fetched once here and reused by the predicate instead of being
    // looked up for each sprint.
    Set<Long> suggestions = mySuggestedSprintBoardsService.getSuggestions(getSpec().getProjectId(), myUser);
    Predicate<Sprint> filter = sprint -> suggestions.contains(sprint.getRapidViewId());
    // Narrows the base class's suggestions to sprints on suggested boards, in the base order.
    return super.getSuggestions().stream().filter(filter).collect(Collectors.toList());
  }
  //endregion
}
