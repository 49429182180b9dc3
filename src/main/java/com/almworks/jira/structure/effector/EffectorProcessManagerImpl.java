package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.effector.process.EffectorProcessManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EffectorProcessManagerImpl implements EffectorProcessManager {
  private final EffectorProcessIO myIO;

  public EffectorProcessManagerImpl(EffectorProcessIO io) {
    myIO = io;
  }

  /**
   * A process stays listed until the user acknowledges it, so finished ones are among them.
   */
  @NotNull
  @Override
  public List<EffectorProcess> getRunningProcessesForUser(@NotNull ApplicationUser user) {
    return myIO.getUnacknowledgedProcesses(user.getKey());
  }
}
