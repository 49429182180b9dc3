/*
 * Gives callers a view of one process id: reads go through a cache of snapshots shared with the
 * manager, and writes go to ProcessIO followed by invalidating that id's cache entry, so the next
 * read reloads from storage. Setters compare against the cached value first and skip the write
 * when nothing changed. When the process does not exist, the getters fall back to null, -1 or
 * false instead of failing; only a cache load error surfaces, as a StructureRuntimeException.
 */
package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.structure.commons.platform.Cache;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessHandleImpl implements ProcessHandle {
  private final Long myId;
  private final ProcessIO myProcessIO;
  /**
   * Holds Option.none for ids with no stored process, so absence is cached too.
   */
  private final Cache<Long, Option<ReadonlyProcessSnapshot>> myCache;

  public ProcessHandleImpl(@NotNull Long id, @NotNull Cache<Long, Option<ReadonlyProcessSnapshot>> cache, @NotNull ProcessIO processIO) {
    myId = id;
    myCache = cache;
    myProcessIO = processIO;
  }

  @Override
  public long getId() {
    return myId;
  }

  @Nullable
  @Override
  public ProcessStatus getStatus() {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined())
      return null;
    return process.get().getStatus();
  }

  @Nullable
  @Override
  public ProcessDisplayParameters getParameters() {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined())
      return null;
    return process.get().getParameters();
  }

  @Override
  public boolean isVisibleTo(@Nullable ApplicationUser user) {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined())
      return false;
    ApplicationUser managingUser = process.get().getManagingUser();
    // A process with no managing user is visible to everyone, including a null user; otherwise it
    // is visible only to that user.
    return managingUser == null || managingUser.equals(user);
  }

  @Override
  public void setStatus(@Nullable ProcessStatus status) {
    if (status == null)
      return;
    myProcessIO.setStatus(myId, status);
    myCache.invalidate(myId);
  }

  @Override
  public void setParameters(@Nullable ProcessDisplayParameters parameters) {
    // Equal parameters cause no write and no cache invalidation.
    if (parameters == null || parameters.equals(getParameters()))
      return;
    myProcessIO.setDisplayParameters(myId, parameters);
    myCache.invalidate(myId);
  }

  @Nullable
  @Override
  public I18nText getActivity() {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined())
      return null;
    return process.get().getActivity();
  }

  @Override
  public int getPercentComplete() {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined())
      return -1;
    return process.get().getPercentComplete();
  }

  @Override
  public void setProgress(@Nullable I18nText activity, @Nullable Integer percentComplete) {
    // -1 is accepted because it is the stored value for no percentage, as set on creation.
    if (percentComplete != null && (percentComplete < -1 || percentComplete > 100))
      throw new IllegalArgumentException("Percent value must be between -1 and 100: " + percentComplete);

    // Values equal to the cached ones are dropped; for example, resending 40 when 40 is stored
    // turns it into null, and if both end up null nothing is written.
    if (activity != null && activity.equals(getActivity()))
      activity = null;

    if (percentComplete != null && percentComplete == getPercentComplete())
      percentComplete = null;

    if (activity == null && percentComplete == null)
      return;

    myProcessIO.setProgress(myId, activity, percentComplete);
    myCache.invalidate(myId);
  }

  @Override
  public boolean isCancelled() {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined())
      return false;
    return process.get().isCancelled();
  }

  @Override
  public void cancel() {
    // Cancelling is one-way, so a repeat call does no write.
    if (isCancelled())
      return;
    myProcessIO.setCancelled(myId);
    myCache.invalidate(myId);
  }

  @NotNull
  private Option<ReadonlyProcessSnapshot> getProcess() {
    try {
      return myCache.get(getId());
    } catch (Cache.LoadException e) {
      // The cause is unwrapped so that callers see the storage or parse error.
      throw new StructureRuntimeException("Cannot load process state for " + myId, e.getCause());
    }
  }
}
