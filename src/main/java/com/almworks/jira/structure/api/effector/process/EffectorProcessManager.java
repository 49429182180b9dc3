package com.almworks.jira.structure.api.effector.process;

import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface EffectorProcessManager {
  /**
   * @return the processes of the user that are running or whose result the user has not seen yet
   */
  @NotNull
  List<EffectorProcess> getRunningProcessesForUser(@NotNull ApplicationUser user);
}
