package com.almworks.jira.structure.api.process;

import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates and finds records of long-running processes.
 */
public interface ProcessHandleManager {
  @NotNull
  ProcessHandle createNew(@Nullable ApplicationUser managingUser, @Nullable ProcessDisplayParameters displayParameters);

  /** @return null if there is no such process */
  @Nullable
  ProcessInfo getInfo(@Nullable Long id);

  @Nullable
  ProcessFeedback getFeedback(@Nullable Long id);

  @Nullable
  ProcessUIController getUIController(@Nullable Long id);

  void delete(long id);
}
