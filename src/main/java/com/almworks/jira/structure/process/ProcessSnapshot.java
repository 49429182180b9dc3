/*
 * Holds one process's state as plain fields, built by AOBasedProcessIO from a stored row. The
 * managing user is kept only as a key and resolved through JiraUsers on each getManagingUser call,
 * so every call does a fresh lookup. Apart from the key, every field has a setter, so an instance
 * is mutable even though callers holding the ReadonlyProcessSnapshot interface see only getters.
 */
package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessSnapshot implements ReadonlyProcessSnapshot {
  /**
   * The key as stored, null when the process has no managing user.
   */
  private final String myManagingUserKey;
  private long myTimestamp;
  private ProcessStatus myStatus;
  private ProcessDisplayParameters myParameters;
  private I18nText myActivity;
  private int myPercentComplete;
  private boolean myCancelled;

  public ProcessSnapshot(ProcessStatus status, long timestamp, ProcessDisplayParameters parameters, String managingUserKey, I18nText activity, int percentComplete, boolean cancelled) {
    myStatus = status;
    myTimestamp = timestamp;
    myParameters = parameters;
    myManagingUserKey = managingUserKey;
    myActivity = activity;
    myPercentComplete = percentComplete;
    myCancelled = cancelled;
  }

  @NotNull
  @Override
  public ProcessStatus getStatus() {
    return myStatus;
  }

  public void setStatus(@NotNull ProcessStatus status) {
    myStatus = status;
  }

  @Nullable
  @Override
  public ProcessDisplayParameters getParameters() {
    return myParameters;
  }

  public void setParameters(ProcessDisplayParameters parameters) {
    myParameters = parameters;
  }

  @Override
  public long getTimestamp() {
    return myTimestamp;
  }

  public void setTimestamp(long timestamp) {
    myTimestamp = timestamp;
  }

  @Nullable
  @Override
  public ApplicationUser getManagingUser() {
    return JiraUsers.byKey(myManagingUserKey);
  }

  @Nullable
  @Override
  public I18nText getActivity() {
    return myActivity;
  }

  public void setActivity(I18nText activity) {
    myActivity = activity;
  }

  @Override
  public int getPercentComplete() {
    return myPercentComplete;
  }

  public void setPercentComplete(int percent) {
    myPercentComplete = percent;
  }

  @Override
  public boolean isCancelled() {
    return myCancelled;
  }

  /**
   * Only sets the flag; there is no way to clear cancellation once it is set.
   */
  public void setCancelled() {
    myCancelled = true;
  }
}
