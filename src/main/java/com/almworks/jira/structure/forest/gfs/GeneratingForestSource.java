/*
 * Keeps one generated forest in memory, its skeleton snapshot and the last generation result, all
 * read and written under this object's monitor. `refresh` runs before reads, skips all work while
 * locks are held, and otherwise regenerates when there is no result yet, when generation is
 * forced, or when `needsGeneration` finds a reason. `regenerate` diffs the new forest against the
 * previous one, bumps the version by the number of changes and keeps a bounded history of them, so
 * `getUpdate` can answer with an incremental or a full update. `apply` sends each action to the
 * skeleton, to the adjustment service or to an `ActionRun` over the generators, then always
 * regenerates.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableIntObjMap;
import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.ForestChangesContainer;
import com.almworks.jira.structure.forest.ForestSourceSource;
import com.almworks.jira.structure.forest.VersionedForestUpdateWithGenerationMeta;
import com.almworks.jira.structure.forest.VersionedForestWithGenerationMeta;
import com.almworks.jira.structure.forest.action.ActionResults;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.action.GeneratorAction;
import com.almworks.jira.structure.forest.action.Outcome;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentTransientData;
import com.almworks.jira.structure.forest.gfs.manual.ItemPath;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.forest.gfs.manual.RowIdentity;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.structure.commons.util.ForestDiff;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The transforming source that generates its forest: the skeleton's forest with the rows the
 * generators in it make, and the manual adjustments of the structure applied. The forest is
 * generated anew when the skeleton or the adjustments change, when a generator's filter accepts a
 * change of items, or when a generator's update checker asks for it. Actions on rows of the
 * skeleton go to the skeleton; actions on generated rows are handed to the generators that made or
 * place the rows, and the effects they answer with are applied. With the action parameter
 * "manualAdjustment" set, a move or an addition is kept as a manual adjustment instead.
 */
public class GeneratingForestSource extends AbstractTransformingForestSource {
  /**
   * Cap on the changes kept in `myChanges`; a client further behind than this many changes gets a
   * full update from `getUpdate`.
   */
  private static final int MAX_CHANGES = 100;

  @Nullable
  private final ManualAdjustmentService myAdjustmentService;

  /**
   * History of forest changes, appended by `regenerate` and trimmed to `MAX_CHANGES` from the
   * oldest end.
   */
  private final ForestChangesContainer myChanges = new ForestChangesContainer();
  /**
   * Objects kept per generator row across generations; passed to the generation manager and read
   * by `Context.getObject`. After each generation only the keys of rows that still drive a
   * generator remain.
   */
  private final Map<Long, Map<Object, Object>> myObjects = new HashMap<>();
  /**
   * One entry per `refreshAndLock` call: either the skeleton source that was locked with it, or
   * this object as a marker that nothing further was locked. `refreshUnlock` pops one entry per
   * call.
   */
  private final Deque<TransformingForestSource> myLockedDependencies = new ArrayDeque<>();
  /**
   * Starts as an empty forest at version 0. The runtime signature makes versions from another
   * signature incomparable in `getUpdate`, which then answers with a full update.
   */
  private VersionedForest myLatest = new VersionedForest(ArrayForest.EMPTY, new DataVersion(StructureUtil.createRuntimeSignature(), 0));
  /**
   * Skeleton forest and version used by the last generation; `needsGeneration` asks the source for
   * updates since this version.
   */
  private VersionedForest mySkeleton = VersionedForest.EMPTY;
  /**
   * Null until the first `regenerate`; the accessors below fall back to empty or healthy values
   * while it is null.
   */
  private GenerationManager.Result myResult;
  /**
   * Item version up to which item changes have been checked; advanced by `needsGeneration` when
   * the changes since it don't matter, and reset from each generation result.
   */
  private DataVersion myItemsVersion;
  /**
   * Adjustments version the last generation used; a different current version triggers
   * regeneration.
   */
  private int myAdjustmentsVersion = -1;
  /**
   * Number of `refreshAndLock` calls not yet balanced by `refreshUnlock`; while positive,
   * `refresh` keeps the forest as it is.
   */
  private int myLocks;

  public GeneratingForestSource(ItemTracker itemTracker, RowManagerInternals rowManager, ItemResolver itemResolver,
    ForestSourceSource skeleton, ForestSpec forestSpec, GenerationManager generationManager,
    @Nullable ManualAdjustmentService adjustmentService)
  {
    super(itemTracker, rowManager, itemResolver, skeleton, forestSpec, generationManager);
    myAdjustmentService = adjustmentService;
  }

  @NotNull
  @Override
  public synchronized VersionedForest getLatest() {
    // Uses default parameters, so this regenerates only when `needsGeneration` says so or nothing
    // was generated yet.
    refresh(GenerationParameters.DEFAULT);
    return myLatest;
  }

  @NotNull
  @Override
  public synchronized DataVersion getCurrentVersion() {
    refresh(GenerationParameters.DEFAULT);
    return myLatest.getVersion();
  }

  @NotNull
  @Override
  public synchronized VersionedForestUpdate getUpdate(@NotNull DataVersion sinceVersion, @NotNull GenerationParameters parameters) {
    refresh(parameters);
    DataVersion version = myLatest.getVersion();
    // The version grows by the number of changes of each regeneration, so the version gap equals
    // the count of changes missed. Example: latest 12, since 9 gives 3; -1 stands for versions of
    // different signatures.
    int diff = version.isComparable(sinceVersion) ? version.getVersion() - sinceVersion.getVersion() : -1;
    if (diff == 0) return new VersionedForestUpdate.Incremental(myLatest, Collections.<ForestChange>emptyList());
    // A client ahead of the latest version, or behind by more changes than `myChanges` still
    // holds, gets the whole forest. Example: latest 12, since 15 gives -3, so a full update.
    if (diff < 0 || diff > myChanges.size()) return new VersionedForestUpdate.Full(myLatest, getHealth());
    // Example: latest 12, since 9 and 20 changes kept: the last 3 changes are returned.
    return new VersionedForestUpdate.Incremental(myLatest, myChanges.getLastChanges(diff));
  }

  @Override
  public synchronized VersionedForestUpdateWithGenerationMeta getUpdateWithGenerationMeta(DataVersion sinceVersion,
    GenerationParameters generationParameters)
  {
    // `getUpdate` refreshes first, so the meta copied next belongs to the same generation as the
    // forest in the update.
    VersionedForestUpdate update = getUpdate(sinceVersion, generationParameters);
    return new VersionedForestUpdateWithGenerationMeta(update, copyLatestMeta());
  }

  @NotNull
  @Override
  public synchronized VersionedForestWithGenerationMeta getLatestWithGenerationMeta() {
    // `getLatest` refreshes before the meta is copied, and both run under one monitor, so forest
    // and meta match.
    return new VersionedForestWithGenerationMeta(getLatest(), copyLatestMeta());
  }

  @NotNull
  @Override
  public synchronized Health getHealth() {
    // Before any generation the source reports itself as healthy.
    return myResult == null ? Health.HEALTHY : myResult.myHealth;
  }

  @Override
  public synchronized void refreshAndLock(boolean lockDependencies, @NotNull GenerationParameters parameters) {
    // Refreshing before counting the lock means a result always exists once the source is locked.
    refresh(parameters);
    myLocks++;
    ForestSource skeleton = getSource();
    // Only a transforming skeleton can be locked along with this source; any other skeleton leaves
    // just this source locked.
    if (lockDependencies && skeleton instanceof TransformingForestSource) {
      ((TransformingForestSource) skeleton).refreshAndLock(true, parameters);
      myLockedDependencies.push((TransformingForestSource) skeleton);
    } else {
      // This object is pushed as a marker so that each unlock still pops exactly one entry.
      myLockedDependencies.push(this);
    }
  }

  @Override
  public synchronized void refreshUnlock() {
    // An unlock without a matching lock is ignored, so the counter never goes below zero.
    if (myLocks == 0) return;
    myLocks--;
    if (!myLockedDependencies.isEmpty()) {
      TransformingForestSource locked = myLockedDependencies.pop();
      // The marker for this object needs no further unlock; a skeleton source is unlocked in turn.
      if (locked != this) locked.refreshUnlock();
    }
  }

  @Override
  public synchronized boolean isLocked() {
    return myLocks > 0;
  }

  @NotNull
  @Override
  public synchronized VersionedForest accessTransformedVersionedForestNoLockCheck() {
    // Returns the cached forest without refreshing, even when unlocked.
    return myLatest;
  }

  @Nullable
  @Override
  protected HasUpdateChecker createHasUpdateChecker(VersionedForest currentVersionedForest) {
    return () -> {
      synchronized (this) {
        // Reports an update only when unlocked and either nothing was generated yet or
        // `needsGeneration` finds a reason; that call may also advance `myItemsVersion`.
        return myLocks == 0 && (myResult == null || needsGeneration());
      }
    };
  }

  @Nullable
  @Override
  protected synchronized ForestGenerationMeta copyLatestMeta() {
    // A copy, built by `ForestGenerationMeta.copy` with new arrays per row, so callers can change
    // it without touching the live meta.
    return myResult == null ? null : myResult.myMeta.copy();
  }

  @NotNull
  @Override
  public ForestSource getSkeleton() {
    return getSource();
  }

  @Override
  public ForestSource accessSkeleton() {
    return getSource();
  }

  @Override
  public synchronized VersionedForest accessSkeletonVersionedForest() {
    return mySkeleton;
  }

  @Override
  public String describeSkeleton() {
    return String.valueOf(getSource());
  }

  @Override
  public synchronized Forest accessUnadjustedForest() {
    // Empty forest until the first generation.
    return myResult == null ? ArrayForest.EMPTY : myResult.myUnadjustedForest;
  }

  @Override
  public synchronized WritableIntObjMap<AdjustmentTransientData> accessAdjustmentData() {
    // Without a result each call returns a new empty map, so values written to it are not kept.
    return myResult == null ? new IntObjHppcOpenHashMap<>() : myResult.myAdjustmentData;
  }

  @Nullable
  @Override
  public synchronized ForestGenerationMeta accessGenerationMeta() {
    // Unlike `copyLatestMeta`, returns the live meta of the current result.
    return myResult == null ? null : myResult.myMeta;
  }

  @NotNull
  @Override
  public ActionResult applyUndoRedo(@NotNull LongList batchIds, boolean undo) throws StructureException {
    // Effects of generator actions are applied directly and not recorded as batches, so undo and
    // redo always fail here.
    throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION.withMessage("generated forests keep no batches of effects to undo or redo");
  }

  @NotNull
  @Override
  public synchronized ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
    // Refreshing first gives `isSkeletonAction` and `ActionRun` a non-null result and current
    // skeleton rows to check against.
    refresh(GenerationParameters.DEFAULT);
    ActionResult result;
    // Three routes: to the skeleton, to the adjustment service, or to the generators of the rows
    // involved.
    if (isSkeletonAction(action)) {
      result = getSource().apply(action, parameters);
    } else if (StructureUtil.getSingleParameterBoolean(parameters, "manualAdjustment")) {
      addAdjustment(action);
      result = ActionResults.success();
    } else {
      // In a dry run the handlers are asked and their answers checked, but `finish` applies no
      // effects.
      ActionRun run = new ActionRun(StructureUtil.getSingleParameterBoolean(parameters, "dryRun"));
      action.accept(run);
      result = run.finish();
    }
    // Runs without checking locks, so when no exception was thrown the effects of the action are
    // already in `myLatest` on return.
    regenerate();
    return result;
  }

  private void refresh(GenerationParameters parameters) {
    // While locked, readers keep getting the forest they locked.
    if (myLocks > 0) return;
    // `needsGeneration` runs with access checks off, so skeleton updates and item filters see all
    // items, not only those visible to the current user.
    if (myResult == null || parameters.isForced() || StructureAuth.sudo(this::needsGeneration)) regenerate();
  }

  private boolean needsGeneration() {
    // Cheap checks come first; the items check comes last because it is the only one that changes
    // state.
    if (getSource().hasUpdate(mySkeleton.getVersion())) return true;
    if (getAdjustmentsVersion() != myAdjustmentsVersion) return true;
    for (StructureGenerator.UpdateChecker checker : myResult.myCheckers) {
      if (checker.isUpdateNeeded()) return true;
    }
    // Item changes since the last checked version; a full update means they can't be listed, so
    // everything is regenerated.
    ItemVersionUpdate update = myGenerationManager.getItemsUpdate(myItemsVersion);
    if (update.isFull()) return true;
    // Regenerates only if some generator's filter accepts one of the changed items.
    if (!update.isEmpty() && myGenerationManager.isItemChangeAccepted(update.getAffectedItems(), myResult.myFilters)) return true;
    // The changes were checked and rejected, so the next check starts after them.
    myItemsVersion = update.getVersion();
    return false;
  }

  private void regenerate() {
    VersionedForest skeleton = getSource().getLatest();
    // A new skeleton version clears the block flag the generation manager keeps for this forest
    // spec.
    if (!skeleton.getVersion().equals(mySkeleton.getVersion())) myGenerationManager.setBlocked(myForestSpec, false);
    ManualAdjustments adjustments = getAdjustments();
    // one forest for all users, made with no access checks; secured forest specs filter it per user
    GenerationManager.Result result = StructureAuth.sudo(() ->
      myGenerationManager.generate(myForestSpec, skeleton.getForest(), adjustments, myObjects, myResult == null ? null : myItemsVersion));
    // All fields are updated from the same skeleton snapshot and result, so later checks compare
    // against what this generation used.
    mySkeleton = skeleton;
    myResult = result;
    myItemsVersion = result.myItemsVersion;
    myAdjustmentsVersion = getAdjustmentsVersion();
    // Drops kept objects of rows that no longer drive a generator, so the map doesn't grow with
    // rows that are gone.
    myObjects.keySet().retainAll(result.myDrivers.keySet());
    Forest previous = myLatest.getForest();
    // An unchanged forest keeps its version and history, so clients get an empty incremental
    // update.
    if (!result.myForest.equals(previous)) {
      List<ForestChange> diff = ForestDiff.diff(previous, result.myForest);
      myChanges.updateLatestAddDiff(result.myForest, diff);
      // Example: with 103 changes kept, the 3 oldest are removed, leaving 100.
      if (myChanges.size() > MAX_CHANGES) myChanges.removeFirst(myChanges.size() - MAX_CHANGES);
      // Example: at version 7, a diff of 3 changes moves the version to 10.
      myLatest = new VersionedForest(result.myForest, myLatest.getVersion().increment(diff.size()));
    }
  }

  @Nullable
  private ManualAdjustments getAdjustments() {
    //noinspection ConstantConditions
    return isManualAdjustmentPossible() ? myAdjustmentService.getAdjustments(myForestSpec.getStructureId()) : null;
  }

  private int getAdjustmentsVersion() {
    //noinspection ConstantConditions
    return isManualAdjustmentPossible() ? myAdjustmentService.getVersion(myForestSpec.getStructureId()) : 0;
  }

  private boolean isManualAdjustmentPossible() {
    // All four must hold: a structure id, a service, the service enabled, and enabled for this
    // structure.
    Long structureId = myForestSpec.getStructureId();
    return structureId != null && myAdjustmentService != null && myAdjustmentService.isEnabled()
      && myAdjustmentService.isEnabledForStructure(structureId);
  }

  /**
   * @return true if the action names only rows of the skeleton and puts rows under one
   */
  private boolean isSkeletonAction(ForestAction action) {
    // Compares with the skeleton of the last generation, not the source's newest one.
    Forest skeleton = mySkeleton.getForest();
    LongArray rows = new LongArray();
    // A removal names only the removed rows.
    if (action instanceof ForestAction.Remove) {
      rows.addAll(((ForestAction.Remove) action).getRowIds());
    } else {
      Position p = Position.of(action);
      if (action instanceof ForestAction.Move) rows.addAll(((ForestAction.Move) action).getRowIds());
      // Place rows that are not given are 0 and are skipped by the check below.
      rows.add(p.myUnder);
      rows.add(p.myAfter);
      rows.add(p.myBefore);
      // Placing under a row that drives a generator goes to that generator even when the row is in
      // the skeleton.
      if (myResult.myDrivers.containsKey(p.myUnder)) return false;
    }
    for (LongIterator it : rows) {
      // Example: moving skeleton row 5 under generated row 40 fails here, because 40 is not in the
      // skeleton, so the generators get the action.
      if (it.value() != 0 && skeleton.indexOf(it.value()) < 0) return false;
    }
    return true;
  }

  private void addAdjustment(ForestAction action) throws StructureException {
    // The action fails if adjustments are not possible for this forest spec.
    if (!isManualAdjustmentPossible()) {
      throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION.withMessage("manual adjustments are off for " + myForestSpec);
    }
    // Each place row is named as `identify` describes, so the adjustment still finds its place
    // after a regeneration gives generated rows new ids.
    Position p = Position.of(action);
    RowIdentity under = identify(p.myUnder);
    RowIdentity after = identify(p.myAfter);
    RowIdentity before = identify(p.myBefore);
    List<Adjustment> added = new ArrayList<>();
    // One adjustment per moved row, all sharing the same place.
    if (action instanceof ForestAction.Move) {
      for (LongIterator it : ((ForestAction.Move) action).getRowIds()) {
        added.add(new Adjustment.Move(identify(it.value()), under, after, before));
      }
    } else if (action instanceof ForestAction.Add) {
      // An addition keeps the whole fragment in a single adjustment.
      added.add(new Adjustment.Add(((ForestAction.Add) action).getFragment(), under, after, before));
    } else {
      // Copies also end here; only moves and additions can be kept.
      throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION.withMessage("a removal cannot be kept as a manual adjustment");
    }
    //noinspection ConstantConditions
    myAdjustmentService.addAdjustments(myForestSpec.getStructureId(), added);
  }

  /**
   * @return how an adjustment names the row: by id for a row of the skeleton, else by the path of
   * items from the nearest row of the skeleton above it
   */
  private RowIdentity identify(long rowId) {
    // 0 marks a place that is not given, such as a top-level parent or no sibling.
    if (rowId == 0) return RowIdentity.Zero.ZERO;
    Forest skeleton = mySkeleton.getForest();
    if (skeleton.indexOf(rowId) >= 0) return new RowIdentity.Simple(rowId);
    Forest forest = myLatest.getForest();
    // A row in neither forest can't be described by a path.
    if (forest.indexOf(rowId) < 0) return RowIdentity.Missing.MISSING;
    List<ItemPath.RowSpec> path = new ArrayList<>();
    long row = rowId;
    for (; row > 0 && skeleton.indexOf(row) < 0; row = forest.getParent(row)) {
      StructureRow structureRow = getRow(row);
      // A row the row manager can't find makes the whole identity missing.
      if (structureRow == null) return RowIdentity.Missing.MISSING;
      // Each step is put at the front, so the path reads from the top down. Example: skeleton row
      // 10 over generated rows of items A then B gives RowIdSpec 10, then A, then B.
      path.add(0, new ItemPath.ItemIdSpec(structureRow.getItemId(), structureRow.getSemantics(), true));
    }
    // When the climb reaches the top level without meeting a skeleton row, the path starts with an
    // item.
    if (row > 0) path.add(0, new ItemPath.RowIdSpec(row));
    return new ItemPath(path);
  }

  @Nullable
  private StructureRow getRow(long rowId) {
    try {
      return myRowManager.getRow(rowId);
    } catch (MissingRowException e) {
      // A missing row is reported as null so callers can skip it or fall back to the zero row.
      return null;
    }
  }

  private StructureRow rowOrZero(long rowId) {
    StructureRow row = rowId == 0 ? null : getRow(rowId);
    // Id 0 and rows that can't be found both become the zero row, so positions always hold a row
    // object.
    return row == null ? StructureRow.ROW_ZERO : row;
  }

  /**
   * The place of an action: parent and siblings, 0 where not given.
   */
  private static final class Position {
    /**
     * Parent row of the place; 0 when not given.
     */
    final long myUnder;
    /**
     * Sibling the rows go after; 0 when not given.
     */
    final long myAfter;
    /**
     * Sibling the rows go before; 0 when not given.
     */
    final long myBefore;

    private Position(long under, long after, long before) {
      myUnder = under;
      myAfter = after;
      myBefore = before;
    }

    static Position of(ForestAction action) {
      // Only placed actions carry a parent and siblings.
      if (action instanceof ForestAction.Placed) {
        ForestAction.Placed a = (ForestAction.Placed) action;
        return new Position(a.getUnder(), a.getAfter(), a.getBefore());
      }
      // Other actions, such as removals, get a place of all zeros.
      return new Position(0, 0, 0);
    }
  }

  /**
   * Hands one forest action, as domain actions, to the generators and applies the effects they
   * answer with. Nothing is applied if a generator blocks or none handles an action.
   */
  private final class ActionRun implements ForestAction.Visitor, DomainAction.Visitor<Void> {
    private final boolean myDryRun;
    /**
     * Forest at the start of the run; every position, subtree and ancestor lookup reads this
     * snapshot.
     */
    private final Forest myForest = myLatest.getForest();
    /**
     * Every generator asked and the outcome it gave, returned in the action result.
     */
    private final List<GeneratorAction> myGeneratorActions = new ArrayList<>();
    /**
     * Effects in the order they were handled, each with the generator row that gave it; a repeated
     * effect object is kept once.
     */
    private final Map<ActionEffect, Long> myEffects = new LinkedHashMap<>();
    /**
     * First block message; once set, no further handler is asked and `finish` fails with it.
     */
    private String myBlocked;
    /**
     * Last yield message, used as the failure reason when no generator handled the action.
     */
    private String myYielded;

    ActionRun(boolean dryRun) {
      myDryRun = dryRun;
    }

    @Override
    public void visit(@NotNull ForestAction.Add add) {
      // `position` fills in a sibling that the action leaves out.
      DomainAction.add(add.getFragment(), position(add.getUnder(), add.getAfter(), add.getBefore())).accept(this);
    }

    @Override
    public void visit(@NotNull ForestAction.Copy copy) {
      // A copy is handled as an addition of its fragment.
      visit((ForestAction.Add) copy);
    }

    @Override
    public void visit(@NotNull ForestAction.Move move) {
      for (LongIterator it : move.getRowIds()) {
        StructureRow row = rowOrZero(it.value());
        // Effect count before this row, to tell whether any generator handled it.
        int handled = myEffects.size();
        DomainAction.move(row, subtree(it.value()), positionOf(it.value()), position(move.getUnder(), move.getAfter(), move.getBefore())).accept(this);
        // Every moved row must be handled: a row no generator handled blocks the whole action with
        // the last yield or a not-handled message.
        if (myBlocked == null && myEffects.size() == handled) {
          myBlocked = myYielded != null ? myYielded : StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.not-handled");
        }
      }
    }

    @Override
    public void visit(@NotNull ForestAction.Remove remove) {
      for (LongIterator it : remove.getRowIds()) {
        // Unlike moves, a removal with no handler is not checked per row; `finish` fails only if
        // nothing was handled at all.
        DomainAction.remove(rowOrZero(it.value()), subtree(it.value()), positionOf(it.value())).accept(this);
      }
    }

    @Override
    public Void visit(@NotNull DomainAction.Add add) {
      StructurePosition to = add.getPositionTo();
      long under = to.getUnder().getRowId();
      // Generator driven by the target parent row itself.
      GeneratorDriver underDriver = myResult.myDrivers.get(under);
      // Generator that created the target parent, such as the grouper of a group row.
      GeneratorDriver underCreator = myResult.myCreators.get(under);
      Forest fragmentForest = add.getFragment().getForest();
      // Adding under a group asks the grouper that made it to move each root item of the fragment
      // into the group.
      if (underCreator instanceof GrouperDriver) {
        for (LongIterator it : fragmentForest.getRoots()) {
          StructureRow row = add.getFragment().getRow(it.value());
          handle(creatorRow(under), GeneratorAction.GeneratorType.GROUPER, GeneratorAction.ActionType.ADD, ((GrouperDriver) underCreator).createActionHandler(),
            (h, c) -> h.moveGroupedItem(row, null, to.getUnder(), c));
        }
      } else if (underDriver instanceof InserterDriver) {
        // The inserter is given a place among its own rows, with no parent row, keeping the
        // requested siblings.
        StructurePosition local = new PositionImpl(StructureRow.ROW_ZERO, to.getAfter(), to.getBefore());
        handle(under, GeneratorAction.GeneratorType.INSERTER, GeneratorAction.ActionType.ADD, ((InserterDriver) underDriver).createActionHandler(),
          (h, c) -> h.addFragment(add.getFragment(), local, c));
      } else {
        // Otherwise every extender found at or above the parent is asked for each root item; with
        // no extenders nothing is handled.
        for (Map.Entry<Long, GeneratorDriver> e : extendersAbove(under).entrySet()) {
          for (LongIterator it : fragmentForest.getRoots()) {
            StructureRow row = add.getFragment().getRow(it.value());
            handle(e.getKey(), GeneratorAction.GeneratorType.EXTENDER, GeneratorAction.ActionType.ADD, ((ExtenderDriver) e.getValue()).createActionHandler(),
              (h, c) -> h.moveExtension(row, null, to, c));
          }
        }
      }
      return null;
    }

    @Override
    public Void visit(@NotNull DomainAction.Copy copy) {
      // A copy is handled as an addition of its copied fragment.
      return copy.asAdd().accept(this);
    }

    @Override
    public Void visit(@NotNull DomainAction.Move move) {
      StructureRow row = move.getRow();
      StructurePosition from = move.getPositionFrom();
      StructurePosition to = move.getPositionTo();
      long fromUnder = from.getUnder().getRowId();
      long toUnder = to.getUnder().getRowId();
      // Creator of the moved row and of both parents; 0 and skeleton rows have no creator.
      GeneratorDriver creator = myResult.myCreators.get(row.getRowId());
      GeneratorDriver fromParentCreator = myResult.myCreators.get(fromUnder);
      GeneratorDriver toParentCreator = myResult.myCreators.get(toUnder);
      // Same parent means a reorder; a grouped row, sorters above, an extended row and an inserted
      // row are tried in that order.
      if (fromUnder == toUnder) {
        if (creator instanceof GrouperDriver) {
          handle(creatorRow(row.getRowId()), GeneratorAction.GeneratorType.GROUPER, GeneratorAction.ActionType.REORDER,
            ((GrouperDriver) creator).createActionHandler(), (h, c) -> h.reorderGroup(row, from, to, c));
        } else if (!sortersAbove(fromUnder).isEmpty()) {
          // All sorters among the children of the parent and of its ancestors are asked, nearest
          // first.
          for (Map.Entry<Long, GeneratorDriver> e : sortersAbove(fromUnder).entrySet()) {
            handle(e.getKey(), GeneratorAction.GeneratorType.SORTER, GeneratorAction.ActionType.REORDER,
              ((SorterDriver) e.getValue()).createActionHandler(), (h, c) -> h.moveRow(row, from, to, c));
          }
        } else if (creator instanceof ExtenderDriver) {
          handle(creatorRow(row.getRowId()), GeneratorAction.GeneratorType.EXTENDER, GeneratorAction.ActionType.REORDER,
            ((ExtenderDriver) creator).createActionHandler(), (h, c) -> h.reorderExtension(row, from, to, c));
        } else if (creator instanceof InserterDriver) {
          handle(creatorRow(row.getRowId()), GeneratorAction.GeneratorType.INSERTER, GeneratorAction.ActionType.REORDER,
            ((InserterDriver) creator).createActionHandler(), (h, c) -> h.moveRow(row, to, c));
        }
      } else if (fromParentCreator instanceof GrouperDriver || toParentCreator instanceof GrouperDriver) {
        // When both parents are groups, the grouper of the source group is used.
        GrouperDriver grouper = (GrouperDriver) (fromParentCreator instanceof GrouperDriver ? fromParentCreator : toParentCreator);
        long grouperRow = creatorRow(fromParentCreator instanceof GrouperDriver ? fromUnder : toUnder);
        // A parent made by another generator is passed as null, so a move into or out of a group
        // has one side null.
        StructureRow fromGroup = fromParentCreator == grouper ? from.getUnder() : null;
        StructureRow toGroup = toParentCreator == grouper ? to.getUnder() : null;
        handle(grouperRow, GeneratorAction.GeneratorType.GROUPER, GeneratorAction.ActionType.MOVE, grouper.createActionHandler(),
          (h, c) -> h.moveGroupedItem(row, fromGroup, toGroup, c));
      } else if (creator instanceof ExtenderDriver) {
        handle(creatorRow(row.getRowId()), GeneratorAction.GeneratorType.EXTENDER, GeneratorAction.ActionType.MOVE,
          ((ExtenderDriver) creator).createActionHandler(), (h, c) -> h.moveExtension(row, from, to, c));
      } else if (creator instanceof InserterDriver) {
        handle(creatorRow(row.getRowId()), GeneratorAction.GeneratorType.INSERTER, GeneratorAction.ActionType.MOVE,
          ((InserterDriver) creator).createActionHandler(), (h, c) -> h.moveRow(row, to, c));
      } else {
        // Otherwise extenders above the new parent are asked, nearest first.
        for (Map.Entry<Long, GeneratorDriver> e : extendersAbove(toUnder).entrySet()) {
          handle(e.getKey(), GeneratorAction.GeneratorType.EXTENDER, GeneratorAction.ActionType.MOVE,
            ((ExtenderDriver) e.getValue()).createActionHandler(), (h, c) -> h.moveExtension(row, from, to, c));
        }
      }
      return null;
    }

    @Override
    public Void visit(@NotNull DomainAction.Remove remove) {
      StructureRow row = remove.getRow();
      GeneratorDriver creator = myResult.myCreators.get(row.getRowId());
      // Only rows made by an inserter or an extender can be removed; any other generated row
      // blocks the removal.
      if (creator instanceof InserterDriver) {
        handle(creatorRow(row.getRowId()), GeneratorAction.GeneratorType.INSERTER, GeneratorAction.ActionType.REMOVE,
          ((InserterDriver) creator).createActionHandler(), (h, c) -> h.removeRow(row, c));
      } else if (creator instanceof ExtenderDriver) {
        StructurePosition from = remove.getPositionFrom();
        // An extender removes a row by moving it to no place.
        handle(creatorRow(row.getRowId()), GeneratorAction.GeneratorType.EXTENDER, GeneratorAction.ActionType.REMOVE,
          ((ExtenderDriver) creator).createActionHandler(), (h, c) -> h.moveExtension(row, from, null, c));
      } else {
        myBlocked = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.remove-generated");
      }
      return null;
    }

    /**
     * Hands the action to one generator, if it has a handler, and notes what it answered.
     */
    private <H extends ActionHandler> void handle(long generatorRow, GeneratorAction.GeneratorType type, GeneratorAction.ActionType actionType,
      @Nullable H handler, HandlerCall<H> call)
    {
      // No handler means this generator takes no actions; after a block no other generator is
      // asked.
      if (handler == null || myBlocked != null) return;
      Context context = new Context(generatorRow);
      call.call(handler, context);
      // A block outranks an effect, and an effect outranks a yield.
      Outcome outcome = context.myBlocked != null ? Outcome.BLOCKED : context.myEffect != null ? Outcome.HANDLED : Outcome.NONE;
      myGeneratorActions.add(new GeneratorAction(generatorRow, type, actionType, outcome));
      if (context.myBlocked != null) {
        myBlocked = context.myBlocked;
      } else if (context.myEffect != null) {
        myEffects.put(context.myEffect, generatorRow);
      } else if (context.myYielded != null) {
        myYielded = context.myYielded;
      }
    }

    ActionResult finish() throws StructureException {
      if (myBlocked == null && myEffects.isEmpty()) {
        // Nothing handled and nothing blocked: fail with the last yield, or a not-handled message.
        myBlocked = myYielded != null ? myYielded : StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.not-handled");
      }
      if (myBlocked != null) throw StructureErrors.FOREST_SOURCE_ACTION_FAILED.withMessage(myBlocked);
      // Effects apply in the order they were handled.
      if (!myDryRun) {
        for (ActionEffect effect : myEffects.keySet()) {
          apply(effect);
        }
      }
      return ActionResults.success(null, Collections.emptyList(), Collections.emptyList(), myGeneratorActions);
    }

    private void apply(ActionEffect actionEffect) throws StructureException {
      List<Effect> effects = new ArrayList<>();
      // Array so the anonymous context can set the message.
      String[] blocked = {null};
      actionEffect.apply(new StructureGenerator.EffectContext() {
        @Override
        public void block(@NotNull String message) {
          blocked[0] = message;
        }

        @Override
        public void yield(@NotNull String message) {
        }

        @Override
        public void effect(@NotNull String description, @NotNull Effect effect) {
          effects.add(effect);
        }
      });
      // A block throws before any effect of this action effect runs; effects applied by earlier
      // calls stay applied.
      if (blocked[0] != null) throw StructureErrors.FOREST_SOURCE_ACTION_FAILED.withMessage(blocked[0]);
      for (Effect effect : effects) {
        effect.apply();
      }
    }

    private long creatorRow(long rowId) {
      LongList provenance = myResult.myMeta.getProvenance(rowId);
      // The first provenance entry is the creator; skeleton rows give 0.
      return provenance.isEmpty() ? 0 : provenance.get(0);
    }

    /**
     * @return the generators of the kind among the children of the row and of its ancestors
     */
    private Map<Long, GeneratorDriver> generatorsAbove(long rowId, Class<? extends GeneratorDriver> kind) {
      Map<Long, GeneratorDriver> r = new LinkedHashMap<>();
      // Scans the children of the row, then of each ancestor, ending after the parent reported for
      // a top-level row, which is 0 or less. Example: row 30 under 20 under top-level 10 scans
      // children of 30, 20, 10, then the top level.
      for (long row = rowId; ; row = myForest.getParent(row)) {
        for (LongIterator it : GenerationManager.children(myForest, row)) {
          GeneratorDriver driver = myResult.myDrivers.get(it.value());
          // The map keeps the nearest generators first.
          if (kind.isInstance(driver)) r.put(it.value(), driver);
        }
        if (row <= 0) return r;
      }
    }

    private Map<Long, GeneratorDriver> extendersAbove(long rowId) {
      return generatorsAbove(rowId, ExtenderDriver.class);
    }

    private Map<Long, GeneratorDriver> sortersAbove(long rowId) {
      return generatorsAbove(rowId, SorterDriver.class);
    }

    private StructurePosition position(long under, long after, long before) {
      LongArray siblings = GenerationManager.children(myForest, under);
      // Example with siblings 4, 7, 9: before 7 gives after 4; before 4 or an unknown sibling
      // gives after 0.
      if (after == 0 && before != 0) {
        int index = siblings.indexOf(before);
        after = index > 0 ? siblings.get(index - 1) : 0;
      } else if (before == 0 && after != 0) {
        int index = siblings.indexOf(after);
        // Example with siblings 4, 7, 9: after 7 gives before 9; after 9 gives before 0.
        before = index >= 0 && index + 1 < siblings.size() ? siblings.get(index + 1) : 0;
      }
      return new PositionImpl(rowOrZero(under), rowOrZero(after), rowOrZero(before));
    }

    private StructurePosition positionOf(long rowId) {
      // A top-level row reports a negative parent, clamped to 0; the following sibling is found by
      // `position`.
      return position(Math.max(myForest.getParent(rowId), 0), myForest.getPrecedingSibling(rowId), 0);
    }

    private ItemForest subtree(long rowId) {
      int index = myForest.indexOf(rowId);
      if (index < 0) return ImmutableItemForest.EMPTY;
      LongArray rows = new LongArray();
      com.almworks.integers.IntArray depths = new com.almworks.integers.IntArray();
      Map<Long, StructureRow> rowMap = new HashMap<>();
      // Depths are relative to the subtree root, so the root gets depth 0.
      for (int i = index, end = myForest.getSubtreeEnd(index); i < end; i++) {
        StructureRow row = getRow(myForest.getRow(i));
        // Rows the row manager can't find are left out, while their children keep their depths.
        if (row == null) continue;
        rows.add(row.getRowId());
        depths.add(myForest.getDepth(i) - myForest.getDepth(index));
        rowMap.put(row.getRowId(), row);
      }
      return ImmutableItemForest.of(new ArrayForest(rows, depths, true), rowMap);
    }

    /**
     * The context of one generator handling an action.
     */
    private final class Context implements GeneratorDriver.ActionContext {
      private final long myGeneratorRow;
      /**
       * Values the handler puts are kept in this context only; the shared map for the generator
       * row is not written.
       */
      private final Map<Object, Object> myValues = new HashMap<>();
      private String myBlocked;
      private String myYielded;
      private ActionEffect myEffect;

      Context(long generatorRow) {
        myGeneratorRow = generatorRow;
      }

      @Nullable
      @Override
      public GeneratorDriver getCreator(long rowId) {
        return myResult.myCreators.get(rowId);
      }

      @Nullable
      @Override
      @SuppressWarnings("unchecked")
      public <T> T getObject(@NotNull Object key) {
        Map<Object, Object> objects = myObjects.get(myGeneratorRow);
        // A key present in the shared map for the generator row wins, even with a null value;
        // otherwise the value put in this context is used.
        return objects != null && objects.containsKey(key) ? (T) objects.get(key) : (T) myValues.get(key);
      }

      @Override
      public void putObject(@NotNull Object key, @Nullable Object value) {
        myValues.put(key, value);
      }

      @Override
      public void block(@NotNull String message) {
        myBlocked = message;
      }

      @Override
      public void yield(@NotNull String message) {
        myYielded = message;
      }

      @Override
      public void effect(@NotNull ActionEffect effect, @Nullable ActionEffect inverse) {
        // The inverse is not used; a later effect from the same handler replaces an earlier one.
        myEffect = effect;
      }

      @Override
      public boolean isManualAdjustmentPossible() {
        return GeneratingForestSource.this.isManualAdjustmentPossible();
      }

      @NotNull
      @Override
      public Forest currentForest() {
        return myForest;
      }

      @NotNull
      @Override
      public ItemForest generateFragmentUsingExtenders(@NotNull ItemForest fragment) {
        // Extends with the extenders at or above this generator's row, nearest first.
        return myGenerationManager.extendFragment(fragment, extendersAbove(myGeneratorRow));
      }
    }
  }

  /**
   * Lets `handle` take any handler type together with a lambda that calls one of its methods.
   */
  private interface HandlerCall<H> {
    void call(H handler, GeneratorDriver.ActionContext context);
  }
}
