package com.almworks.jira.structure.api.process;

import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.Nullable;

/**
 * What is known about a process, for those who watch it.
 */
public interface ProcessInfo {
  long getId();

  ProcessStatus getStatus();

  ProcessDisplayParameters getParameters();

  boolean isVisibleTo(@Nullable ApplicationUser user);

  I18nText getActivity();

  /** @return 0..100, or -1 if unknown */
  int getPercentComplete();

  boolean isCancelled();

  /** Asks the process to stop. */
  void cancel();
}
