/*
 * Serves as the single row manager by routing each call to a persistent or a transient row
 * manager. Reads split row ids by IdPartitioning, and creation and item lookups go to whichever
 * manager owns that kind of row. Both managers start and stop together with this component, and
 * createMapper hands this facade to an IndexingRowMapper so the mapper reads rows through the same
 * routing.
 */
package com.almworks.jira.structure.row;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.util.StrongLazyReference;

import java.util.function.LongPredicate;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RowManagerFacade extends LifecycleAwareComponent implements RowManagerInternals {
  private final PersistentRowManager myPersistentRowManager;
  private final TransientRowManager myTransientRowManager;
  /**
   * Jump limits for the mapper come from dark feature settings, with 100 and 15 used when unset,
   * and are read through lazy references the first time createMapper needs them.
   */
  private final StrongLazyReference<Integer> myMaxMapperJumps =
    StrongLazyReference.create(() -> DarkFeatures.getInteger("structure.rowmapper.maxjumps", 100));
  private final StrongLazyReference<Integer> myNormalMapperJumps =
    StrongLazyReference.create(() -> DarkFeatures.getInteger("structure.rowmapper.normaljumps", 15));

  public RowManagerFacade(PersistentRowManager persistentRowManager, TransientRowManager transientRowManager) {
    myPersistentRowManager = persistentRowManager;
    myTransientRowManager = transientRowManager;
  }

  @Override
  protected void startComponent() throws Exception {
    // The persistent manager starts before the transient one, and stopComponent stops them in the
    // reverse order.
    delegateStart(myPersistentRowManager);
    delegateStart(myTransientRowManager);
  }

  @Override
  protected void stopComponent() throws Exception {
    delegateStop(myTransientRowManager);
    delegateStop(myPersistentRowManager);
  }


  @Override
  public long createRow(@NotNull ItemIdentity itemId, long semantics) {
    return myPersistentRowManager.createRow(itemId, semantics);
  }

  @Override
  public long createTransientRow(@NotNull ItemIdentity itemId, long semantics, long creatorId, long originalId) {
    // @NotNull is only an annotation, so this explicit check is what makes a null item fail with
    // IllegalArgumentException before reaching the transient manager.
    if (itemId == null)
      throw new IllegalArgumentException("itemId must not be null");
    return myTransientRowManager.createRow(itemId, semantics, creatorId, originalId);
  }

  @Override
  public long restoreRow(long rowId, ItemIdentity itemId, long semantics) {
    return myPersistentRowManager.restoreRow(rowId, itemId, semantics);
  }

  @Override
  @NotNull
  public StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException {
    return getRow0(rowId, access);
  }

  @NotNull
  private StructureRow getRow0(long rowId, ItemAccessMode access) throws MissingRowException {
    // A row id is routed by its range alone, so the chosen manager alone decides whether to throw
    // MissingRowException.
    return IdPartitioning.isTransientId(rowId) ? myTransientRowManager.getRow(rowId, access) : myPersistentRowManager.getRow(rowId, access);
  }

  @Override
  public void scanRows(LongIterable rows, boolean sorted, @NotNull ItemAccessMode access,
    @Nullable LongCollector missingCollector,
    @NotNull Predicate<StructureRow> iteratee) throws MissingRowException
  {
    // A null input is treated as an empty set of rows: nothing is scanned and nothing is reported
    // missing.
    if (rows == null)
      return;
    // Ids are split into two batches so each manager receives a single scanRows call; as a result
    // the iteratee sees every transient row before any persistent row, whatever the input order.
    LongArray transientRows = new LongArray();
    LongArray persistentRows = new LongArray();
    LongIterator ii = rows.iterator();
    while (ii.hasNext()) {
      long rowId = ii.nextValue();
      // An id that is neither transient nor persistent can never exist, so it is reported as
      // missing at once: it goes to the collector if one is given, otherwise the scan throws
      // before any row is visited.
      if (IdPartitioning.isTransientId(rowId))
        transientRows.add(rowId);
      else if (IdPartitioning.isPersistentId(rowId))
        persistentRows.add(rowId);
      else
        if (missingCollector == null)
          throw new MissingRowException(rowId);
        else
          missingCollector.add(rowId);
    }
    // A one-element array lets the lambda record a stop, because a captured local must be
    // effectively final.
    boolean[] stopped = {false};
    if (!transientRows.isEmpty())
      myTransientRowManager.scanRows(transientRows, sorted, access, missingCollector, row -> {
        boolean proceed = iteratee.test(row);
        if (!proceed)
          stopped[0] = true;
        return proceed;
      });
    // If the iteratee returned false on a transient row, the persistent batch is skipped, so one
    // false stops the whole scan and not just its first half.
    if (!persistentRows.isEmpty() && !stopped[0])
      myPersistentRowManager.scanRows(persistentRows, sorted, access, missingCollector, iteratee);
  }

  @Override
  @NotNull
  public RowMapper createMapper(@NotNull Forest forest) {
    // Each call builds a new mapper bound to the given forest.
    return new IndexingRowMapper(this, forest, myMaxMapperJumps.get(), myNormalMapperJumps.get());
  }

  @Override
  public void findRows(@Nullable ItemIdentity itemId, @NotNull LongPredicate consumer) {
    if (itemId == null)
      return;
    // The transient manager is searched only when the persistent search returns true, and its own
    // result is not needed because nothing follows it.
    if (myPersistentRowManager.findRows(itemId, consumer))
      //noinspection ResultOfMethodCallIgnored
      myTransientRowManager.findRows(itemId, consumer);
  }

  @Override
  public void findRows(@Nullable ItemIdentity itemId, long creatorId, @NotNull LongPredicate consumer) {
    if (itemId == null)
      return;
    // A creator of 0 searches persistent rows and then transient rows created by nobody, while any
    // other creator searches only the transient rows that creator made.
    if (creatorId == 0) {
      // owned by nobody
      if (myPersistentRowManager.findRows(itemId, consumer))
        //noinspection ResultOfMethodCallIgnored
        myTransientRowManager.findRows(itemId, creatorId, consumer);
    } else {
      // owned by someone
      myTransientRowManager.findRows(itemId, creatorId, consumer);
    }
  }

  @Override
  public void filterPersistentRowsByItemType(LongList rows, String itemType, LongCollector collector) {
    myPersistentRowManager.filterPersistentRowsByItemType(rows, itemType, collector);
  }

  @Override
  public void deleteAllTransientRows(boolean resetId) {
    myTransientRowManager.clear(resetId);
  }
}
