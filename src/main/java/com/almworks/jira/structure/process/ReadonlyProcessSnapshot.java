/*
 * Read view of one stored process state as held in the process cache; AOBasedProcessIO fills the
 * percentage with -1 and leaves the managing user null when none is stored.
 */
package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ReadonlyProcessSnapshot {
  @NotNull
  ProcessStatus getStatus();

  @Nullable
  ProcessDisplayParameters getParameters();

  long getTimestamp();

  @Nullable
  ApplicationUser getManagingUser();

  @Nullable
  I18nText getActivity();

  int getPercentComplete();

  boolean isCancelled();
}
