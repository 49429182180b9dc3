/*
 * Creates ProcessHandleImpl handles over one named, expiring cache of process snapshots and the
 * ProcessIO store, and shares both with every handle it returns. The cache loader wraps
 * ProcessIO.getSnapshot in an Option, so an id with no row is cached as none and the lookup
 * methods return null for it. Deletions go to storage first and then drop the affected cache
 * entries; the cache-clearing hooks empty the whole cache.
 */
package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessFeedback;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessInfo;
import com.almworks.jira.structure.api.process.ProcessUIController;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.atlassian.fugue.Option.option;

public class ProcessHandleManagerImpl implements ProcessHandleManager, ProcessHandleManagerInternals, CachingComponent {
  private final Logger myLogger = LoggerFactory.getLogger(ProcessHandleManagerImpl.class);

  private final ProcessIO myProcessIO;
  private final Cache<Long, Option<ReadonlyProcessSnapshot>> myCache;

  public ProcessHandleManagerImpl(ProcessIO processIO, SyncToolsFactory syncToolsFactory) {
    myProcessIO = processIO;
    myCache = syncToolsFactory.getCache("process-state", CommonCacheSettings.moderatelyExpiring("structure.process.cache.timeout"), new ProcessCacheLoader());
  }

  @NotNull
  @Override
  public ProcessHandle createNew(@Nullable ApplicationUser managingUser, @Nullable ProcessDisplayParameters displayParameters) {
    Long id = myProcessIO.createNew(managingUser, displayParameters);
    // Drops any entry already cached under the new id, such as a none from an earlier lookup, so
    // the first read sees the new row.
    myCache.invalidate(id);
    return createHandle(id);
  }

  @Nullable
  @Override
  public ProcessInfo getInfo(@Nullable Long id) {
    // getInfo, getFeedback and getUIController all return the same kind of handle, present only
    // when the process row exists.
    return checkAndCreateHandle(id);
  }

  @Nullable
  public ProcessFeedback getFeedback(@Nullable Long id) {
    return checkAndCreateHandle(id);
  }

  @Nullable
  @Override
  public ProcessUIController getUIController(@Nullable Long id) {
    return checkAndCreateHandle(id);
  }

  @Override
  public void delete(long id) {
    myProcessIO.delete(id);
    myCache.invalidate(id);
  }

  @Override
  public void deleteBefore(long timestamp, @NotNull List<Long> excludeIds) {
    myProcessIO.deleteBefore(timestamp, excludeIds);
    myCache.invalidateAll(); // we don't know which IDs were deleted
  }

  @Nullable
  private ProcessHandle checkAndCreateHandle(@Nullable Long id) {
    try {
      // The check loads the snapshot into the cache, so the returned handle's first read is
      // usually served from it.
      return id != null && myCache.get(id).isDefined() ? createHandle(id) : null;
    } catch (Cache.LoadException e) {
      // Load failures are logged and reported as a missing process rather than thrown.
      myLogger.error("Cannot load process " + id, e.getCause());
      return null;
    }
  }

  @NotNull
  private ProcessHandleImpl createHandle(@NotNull Long id) {
    return new ProcessHandleImpl(id, myCache, myProcessIO);
  }

  @Override
  public void clearCaches() {
    myCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // Cache entries are not kept per user, so any user change clears them all.
    clearCaches();
  }

  public void clearUserCaches(@NotNull String userKey) {
    clearCaches();
  }

  private class ProcessCacheLoader implements Cache.Loader<Long, Option<ReadonlyProcessSnapshot>> {
    @NotNull
    @Override
    public Option<ReadonlyProcessSnapshot> load(@NotNull Long id) throws Exception {
      return option(myProcessIO.getSnapshot(id));
    }
  }

}
