/*
 * Adapts a stored SyncInstanceData record, with its resolved synchronizer and parameters, to
 * SyncInstance. Id, module key, structure and owner are read straight from the record. The
 * instance also keeps per-key transient state, created lazily under the instance's own lock.
 */
package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DataBasedSyncInstance implements SyncInstance, SynchronizersOrdering.OrderableSynchronizerData {
  private final SyncInstanceData myData;
  @Nullable
  private final StructureSynchronizer mySynchronizer;
  private final Object myParams;
  @GuardedBy("this")
  private Map<String, AtomicReference> myTransientData;

  DataBasedSyncInstance(SyncInstanceData data, @Nullable StructureSynchronizer synchronizer, Object params) {
    myData = data;
    mySynchronizer = synchronizer;
    myParams = params;
  }

  @Override
  public long getId() {
    return myData.instanceId;
  }

  @Override
  @Nullable
  public StructureSynchronizer getSynchronizer() {
    return mySynchronizer;
  }

  @Override
  @NotNull
  public String getSynchronizerModuleKey() {
    return myData.moduleKey;
  }

  @Override
  public long getStructureId() {
    return myData.structureId;
  }

  @Override
  @Nullable
  public Object getParameters() {
    return myParams;
  }

  @Override
  @NotNull
  public String getUserKey() {
    return myData.ownerKey;
  }

  /**
   * Each call with the same key returns the same AtomicReference, created empty on first use, so
   * callers share state through it. The lock guards only the map, and values are read and written
   * through the reference.
   */
  @NotNull
  public synchronized <T> AtomicReference<T> transientData(String key) {
    Map<String, AtomicReference> data = myTransientData;
    if (data == null)
      myTransientData = data = new HashMap<String, AtomicReference>();
    AtomicReference<T> r = data.get(key);
    if (r == null)
      data.put(key, r = new AtomicReference<T>());
    return r;
  }

  @NotNull
  public SyncInstanceData getData() {
    return myData;
  }

  @Override
  public String toString() {
    StructureSynchronizer sync = getSynchronizer();
    String syncKey = sync == null ? "<unavailable>" : sync.getDescriptor().getCompleteKey();
    return "sync(" + getId() + ", " + syncKey + " on " + getStructureId() + ")";
  }
}
