package com.almworks.jira.structure.api.job;

import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.Nullable;

/**
 * A piece of work run in the background by {@link StructureJobManager}.
 */
public interface StructureJob {
  /** Runs the job; called by the job manager in one of its threads. */
  void job() throws Exception;

  /** @return the user the job runs as; null for a system job, which runs with permission checks off */
  @Nullable
  ApplicationUser getUser();
}
