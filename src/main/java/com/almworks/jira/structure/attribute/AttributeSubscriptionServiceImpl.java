/*
 * Keeps each user's subscriptions in a concurrent map keyed by an increasing id, and loads their
 * values on a fixed thread pool that starts and stops with the component. A client edits the
 * window through changeSubscription, starts a load with loadValues, and reads changes with
 * getUpdate, passing the DataVersion it last saw. For each attribute and row, a subscription
 * stores the version at which the value last changed. A load that changes anything raises the
 * version, and a window change records a window version, so clients holding an older version get a
 * full update. Idle subscriptions are removed when a new one is created.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscription;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionPatch;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionService;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionUpdate;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subscriptions to the values of a window (forest, attributes, rows) for their user. Values are
 * loaded in the background; each load that changes something moves the subscription's version,
 * so a client gets only the values changed since the version it has. A change of the window makes
 * the next update full. Subscriptions left unused for a while are dropped.
 */
public class AttributeSubscriptionServiceImpl extends LifecycleAwareComponent implements AttributeSubscriptionService {
  /**
   * Idle timeout in milliseconds, read from a dark feature with a default of 30 minutes;
   * createSubscription drops subscriptions that have not been accessed for longer than this.
   */
  private static final long IDLE_MILLIS = DarkFeatures.getLong("structure.attribute.subscription.idleTimeout", TimeUnit.MINUTES.toMillis(30));

  private final StructureAttributeServiceImpl myAttributeService;
  private final ForestAccessCache myForestAccessCache;
  /**
   * Subscriptions by id; ids come from myLastId.incrementAndGet, so the first subscription gets id
   * 1.
   */
  private final Map<Long, Subscription> mySubscriptions = new ConcurrentHashMap<>();
  private final AtomicLong myLastId = new AtomicLong();
  /**
   * Volatile because startComponent sets it and loads read it on other threads; it is null before
   * the component starts.
   */
  private volatile ExecutorService myExecutor;

  public AttributeSubscriptionServiceImpl(StructureAttributeServiceImpl attributeService, ForestAccessCache forestAccessCache) {
    myAttributeService = attributeService;
    myForestAccessCache = forestAccessCache;
  }

  @Override
  protected void startComponent() {
    // The pool size comes from a dark feature, default 4, and daemon threads do not keep the JVM
    // alive.
    myExecutor = Executors.newFixedThreadPool(DarkFeatures.getInteger("structure.attribute.subscription.threads", 4), r -> {
      Thread thread = new Thread(r, "structure-attribute-subscription");
      thread.setDaemon(true);
      return thread;
    });
  }

  @Override
  protected void stopComponent() {
    ExecutorService executor = myExecutor;
    // shutdownNow keeps queued loads from starting and interrupts running ones; after that every
    // subscription is forgotten.
    if (executor != null) executor.shutdownNow();
    mySubscriptions.clear();
  }

  @NotNull
  @Override
  public AttributeSubscription createSubscription() {
    long now = System.currentTimeMillis();
    // Idle subscriptions are swept only here. With the default, one last accessed 31 minutes ago
    // is removed before the new one is added.
    mySubscriptions.values().removeIf(s -> now - s.myAccessTime > IDLE_MILLIS);
    // The subscription is owned by the current user. Later lookups and drops work only when the
    // caller has the same user key.
    Subscription subscription = new Subscription(myLastId.incrementAndGet(), StructureAuth.getUser());
    mySubscriptions.put(subscription.myId, subscription);
    return subscription;
  }

  @NotNull
  @Override
  public AttributeSubscription getSubscription(@Nullable Long subscriptionId) throws StructureException {
    Subscription subscription = subscriptionId == null ? null : mySubscriptions.get(subscriptionId);
    // An unknown id and another user's id raise the same error, so the reply does not show which
    // case applies.
    if (subscription == null || !Objects.equals(StructureUtil.getUserKey(subscription.myUser), StructureAuth.getUserKey())) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("subscription " + subscriptionId + " does not exist");
    }
    // Each successful lookup counts as an access and delays the idle removal.
    subscription.myAccessTime = System.currentTimeMillis();
    return subscription;
  }

  @Override
  public void dropSubscription(@Nullable Long subscriptionId) {
    if (subscriptionId != null) {
      Subscription subscription = mySubscriptions.get(subscriptionId);
      // Dropping an unknown subscription or another user's subscription does nothing.
      if (subscription != null && Objects.equals(StructureUtil.getUserKey(subscription.myUser), StructureAuth.getUserKey())) {
        mySubscriptions.remove(subscriptionId);
      }
    }
  }

  /**
   * State of one subscription. All mutable fields below are read and written under this object's
   * monitor; myAccessTime is volatile instead, because getSubscription writes it without that
   * lock.
   */
  private class Subscription implements AttributeSubscription {
    private final Long myId;
    @Nullable private final ApplicationUser myUser;
    /**
     * Signature of this subscription; getUpdate treats a DataVersion with any other signature as
     * foreign and sends a full update.
     */
    private final int mySignature = StructureUtil.createRuntimeSignature();
    private volatile long myAccessTime = System.currentTimeMillis();

    // guarded by this
    private ForestSpec myForest;
    private List<AttributeSpec<?>> myAttributes = Collections.emptyList();
    private LongList myRows = LongList.EMPTY;
    /**
     * myVersion rises on every window change and on every load that changes something;
     * myWindowVersion records its value at the last window change.
     */
    private int myVersion = 1;
    private int myWindowVersion = 1;
    /**
     * For each attribute and row: the last loaded value and the version at which it changed.
     */
    private final Map<AttributeSpec<?>, Map<Long, VersionedValue>> myValues = new HashMap<>();
    private LongSet myInaccessibleRows = LongSet.EMPTY;
    private List<AttributeErrorInfo> myErrors = new ArrayList<>();
    /**
     * The running or last load; loadValues returns it while it is still running instead of
     * starting another.
     */
    private CompletableFuture<DataVersion> myLoading;

    Subscription(Long id, @Nullable ApplicationUser user) {
      myId = id;
      myUser = user;
    }

    @NotNull
    @Override
    public Long getSubscriptionId() {
      return myId;
    }

    @Nullable
    @Override
    public synchronized ForestSpec getForest() {
      return myForest;
    }

    @NotNull
    @Override
    public synchronized Collection<AttributeSpec<?>> getAttributes() {
      return myAttributes;
    }

    @NotNull
    @Override
    public synchronized LongList getRows() {
      return myRows;
    }

    @Override
    public synchronized void changeSubscription(@NotNull Consumer<AttributeSubscriptionPatch> patch) {
      // The patch runs while this lock is held, so its setters change the fields directly. A
      // different forest discards every stored value, since those values belong to the old forest.
      patch.accept(new AttributeSubscriptionPatch() {
        @Override
        public void setForest(@Nullable ForestSpec forest) {
          if (!Objects.equals(forest, myForest)) myValues.clear();
          myForest = forest;
        }

        @Override
        public void setAttributes(@Nullable Collection<? extends AttributeSpec<?>> attributes) {
          // The attributes are copied and wrapped, so later changes to the caller's collection do
          // not affect the window.
          myAttributes = attributes == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(attributes));
        }

        @Override
        public void setRows(@Nullable LongList rows) {
          // Copying detaches the window rows from the caller's list.
          myRows = rows == null ? LongList.EMPTY : LongArray.copy(rows);
        }
      });
      // Values of attributes that left the window are dropped. Values of rows that left the window
      // stay stored, but getUpdate reports only rows in myRows.
      myValues.keySet().retainAll(myAttributes);
      // Raises the version and marks it as the window version. A client that holds 5 when the
      // window moves to 6 is below myWindowVersion and gets a full update.
      myWindowVersion = ++myVersion;
    }

    @NotNull
    @Override
    public synchronized CompletableFuture<DataVersion> loadValues() {
      // Only one load runs at a time. A call made during a load gets the running future, which
      // reflects the window as it was when that load started.
      if (myLoading != null && !myLoading.isDone()) return myLoading;
      // Snapshot of the window taken under the lock; the background task uses these references,
      // and a later patch replaces the fields rather than changing these objects.
      ForestSpec forest = myForest;
      List<AttributeSpec<?>> attributes = myAttributes;
      LongList rows = myRows;
      if (forest == null || attributes.isEmpty() || rows.isEmpty()) {
        // With nothing to load, the future completes at once with the current version.
        return myLoading = CompletableFuture.completedFuture(getVersion());
      }
      // Runs on the pool as the subscription's user, without holding the lock while values load.
      return myLoading = CompletableFuture.supplyAsync(() -> StructureAuth.sudo(myUser, false, () -> {
        List<AttributeErrorInfo> errors = new ArrayList<>();
        // rows that are missing or that the user may not see get no values
        LongSet inaccessible = myForestAccessCache.getInvisibleRows(rows, myUser);
        // Only rows the user can see are loaded; update removes the stored values of hidden rows
        // and reports them as inaccessible.
        LongList visible = StructureAttributeServiceImpl.withoutRows(rows, inaccessible);
        StructureAttributeServiceImpl.ValuesCollector collector = new StructureAttributeServiceImpl.ValuesCollector(visible);
        // Errors collected in the list are added to the subscription by update and returned later
        // by drainAttributeErrors.
        myAttributeService.loadValues(forest, null, visible, attributes, collector, false, myUser, errors);
        return update(forest, attributes, visible, collector.getRowValues(attributes), inaccessible, errors);
      }), myExecutor);
    }

    private synchronized DataVersion update(ForestSpec forest, List<AttributeSpec<?>> attributes, LongList rows, RowValues values,
      LongSet inaccessible, List<AttributeErrorInfo> errors)
    {
      // If the forest changed during loading, the results are stale: they are discarded and the
      // version stays the same.
      if (!Objects.equals(forest, myForest)) return getVersion();
      // Every value changed by this load gets the next version number, and it becomes current only
      // if something changed.
      int version = myVersion + 1;
      boolean changed = false;
      for (AttributeSpec<?> attribute : attributes) {
        // Attributes removed from the window while loading ran are skipped.
        if (!myAttributes.contains(attribute)) continue;
        Map<Long, VersionedValue> attributeValues = myValues.computeIfAbsent(attribute, a -> new HashMap<>());
        for (LongIterator it : rows) {
          LoadedValue<?> value = values.getLoadedValue(it.value(), attribute);
          VersionedValue old = attributeValues.get(it.value());
          // A missing value leaves the old one in place. A value counts as changed when its
          // outdated flag or its value differs: an outdated 5 replaced by a current 5 gets the new
          // version.
          if (value != null && (old == null || !sameValue(old.myValue, value))) {
            attributeValues.put(it.value(), new VersionedValue(value, version));
            changed = true;
          }
        }
      }
      for (Map<Long, VersionedValue> attributeValues : myValues.values()) {
        // Values of rows that became hidden are forgotten, so if such a row becomes visible again
        // its values are sent as new.
        attributeValues.keySet().removeIf(inaccessible::contains);
      }
      // A change in the set of hidden rows alone also counts as a change and raises the version.
      if (!inaccessible.equals(myInaccessibleRows)) {
        myInaccessibleRows = inaccessible;
        changed = true;
      }
      // Errors accumulate here until drainAttributeErrors takes them.
      myErrors.addAll(errors);
      if (changed) myVersion = version;
      return getVersion();
    }

    private boolean sameValue(LoadedValue<?> a, LoadedValue<?> b) {
      return a.isOutdated() == b.isOutdated() && a.getValue().equals(b.getValue());
    }

    private DataVersion getVersion() {
      return new DataVersion(mySignature, myVersion);
    }

    @Override
    public synchronized boolean isLoadingValues() {
      return myLoading != null && !myLoading.isDone();
    }

    /**
     * A version of another signature or from before the last window change gets a full update.
     */
    @NotNull
    @Override
    public synchronized AttributeSubscriptionUpdate getUpdate(@Nullable DataVersion fromVersion) {
      // With a matching signature and window version 6, a client at 7 gets an incremental update
      // from 7. A client at 5 gets a full update from 0.
      boolean full = fromVersion == null || fromVersion.getSignature() != mySignature || fromVersion.getVersion() < myWindowVersion;
      int from = full ? 0 : fromVersion.getVersion();
      Map<AttributeSpec<?>, Map<Long, LoadedValue<?>>> values = new LinkedHashMap<>();
      LongArray rows = new LongArray();
      for (LongIterator it : myRows) {
        boolean rowChanged = false;
        for (AttributeSpec<?> attribute : myAttributes) {
          Map<Long, VersionedValue> attributeValues = myValues.get(attribute);
          VersionedValue value = attributeValues == null ? null : attributeValues.get(it.value());
          // Only values newer than the client's version are sent. Stored versions are always at
          // least 2, so a full update from 0 sends every stored value in the window.
          if (value != null && value.myVersion > from) {
            values.computeIfAbsent(attribute, a -> new HashMap<>()).put(it.value(), value.myValue);
            rowChanged = true;
          }
        }
        // The rows listed are window rows, in window order, that have at least one value to send.
        if (rowChanged) rows.add(it.value());
      }
      // Only an incremental update with no rows is empty; a full update is never marked empty,
      // even when it carries no values.
      return new Update(full, !full && rows.isEmpty(), getVersion(), new StructureAttributeServiceImpl.LoadedRowValues(rows, values));
    }

    @NotNull
    @Override
    public synchronized LongSet getInaccessibleRows() {
      return myInaccessibleRows;
    }

    @NotNull
    @Override
    public synchronized Collection<AttributeErrorInfo> drainAttributeErrors() {
      // Hands out the collected list and starts a new one, so each error is returned once.
      List<AttributeErrorInfo> errors = myErrors;
      myErrors = new ArrayList<>();
      return errors;
    }
  }

  /**
   * A loaded value together with the subscription version at which it was stored.
   */
  private static class VersionedValue {
    private final LoadedValue<?> myValue;
    private final int myVersion;

    VersionedValue(LoadedValue<?> value, int version) {
      myValue = value;
      myVersion = version;
    }
  }

  /**
   * Result of getUpdate.
   */
  private static class Update implements AttributeSubscriptionUpdate {
    private final boolean myFull;
    private final boolean myEmpty;
    private final DataVersion myVersion;
    private final RowValues myValues;

    Update(boolean full, boolean empty, DataVersion version, RowValues values) {
      myFull = full;
      myEmpty = empty;
      myVersion = version;
      myValues = values;
    }

    @Override
    public boolean isFull() {
      return myFull;
    }

    @Override
    public boolean isEmpty() {
      return myEmpty;
    }

    @NotNull
    @Override
    public DataVersion getVersion() {
      return myVersion;
    }

    @NotNull
    @Override
    public RowValues getValues() {
      return myValues;
    }
  }
}
