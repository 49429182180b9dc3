package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.SyncInstance;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/**
 * Verifies a sync instance on behalf of a user, reporting problems to the error collection.
 */
public interface StructureVerifyingSynchronizer {
  /**
   * Results are reported only through errorCollection. Callers inspect it after the call.
   */
  void verifyInstance(SyncInstance instance, ApplicationUser forUser, ErrorCollection errorCollection);
}
