package com.almworks.jira.structure.optionsource;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells which agile boards are relevant for a project, so that their sprints come first.
 */
public interface SuggestedSprintBoardsService {
  /**
   * @return ids of the boards (rapid views) the user may see that are relevant for the project
   */
  @NotNull
  Set<Long> getSuggestions(@Nullable Long projectId, @Nullable ApplicationUser user);
}
