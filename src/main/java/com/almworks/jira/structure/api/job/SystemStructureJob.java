package com.almworks.jira.structure.api.job;

import com.atlassian.jira.user.ApplicationUser;

/**
 * A job of the plug-in itself: it runs as no user, with permission checks off.
 */
public abstract class SystemStructureJob extends AbstractStructureJob {
  @Override
  public final ApplicationUser getUser() {
    return null;
  }
}
