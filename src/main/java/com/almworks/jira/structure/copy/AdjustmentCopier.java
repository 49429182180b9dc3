/*
 * Rewrites the manual add and move adjustments of a source structure so they apply to its copy.
 * Row ids are mapped by position: a row's index in the filtered source forest picks the row at the
 * same index in the target forest. Item references in paths are remapped to cloned issues, to
 * folders made for issues whose clone failed, or through a shared item map. That map and the
 * used-owned-items set are passed to every fragment migration and are kept across all copy calls
 * on one instance. If any row reference cannot be mapped, the whole adjustment is dropped and null
 * is returned.
 */
package com.almworks.jira.structure.copy;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.clone.IssueClonerResult;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentUtil;
import com.almworks.jira.structure.forest.gfs.manual.ItemPath;
import com.almworks.jira.structure.forest.gfs.manual.RowIdentity;
import com.almworks.jira.structure.lifecycle.ExtensionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AdjustmentCopier {
  private final long myStructureId;
  /**
   * Passed to every fragment migration, so it is shared by all adjustments copied with this
   * instance.
   */
  private final Set<ItemIdentity> myUsedOwnedItems = new ItemIdentitySet();
  /**
   * Handed to each fragment migration and read when remapping item ids in paths, so fragments
   * copied earlier can affect later lookups.
   */
  private final Map<ItemIdentity, ItemIdentity> myItemMapping = new HashMap<>();
  private final IssueClonerResult myClonerResult;
  private final ForestCopierResult myCopierResult;
  /**
   * Maps each source row id to its position, which is then used as a position in the target
   * forest.
   */
  private final LongListHashIndex mySourceIndex;
  private final Forest myTargetForest;
  private final ExtensionService.StructureItemTypes myItemTypes;

  public AdjustmentCopier(long structureId, IssueClonerResult clonerResult, ForestCopierResult copierResult, Forest targetForest,
    ExtensionService.StructureItemTypes itemTypes) {
    myStructureId = structureId;
    myClonerResult = clonerResult;
    myCopierResult = copierResult;
    myTargetForest = targetForest;
    myItemTypes = itemTypes;
    Forest sourceForest = copierResult.getFilteredSourceForest();
    // Mapping rows by position is only valid when both forests have the same shape; this is
    // checked only when assertions are enabled.
    assert sourceForest.getDepths().equals(targetForest.getDepths());
    mySourceIndex = new LongListHashIndex(sourceForest.getRows());
  }

  @Nullable
  public Adjustment copy(Adjustment src) {
    if (src instanceof Adjustment.Add) {
      return copyAdd((Adjustment.Add) src);
    }
    if (src instanceof Adjustment.Move) {
      return copyMove((Adjustment.Move) src);
    }
    if (src != null) {
      throw new IllegalArgumentException("Unexpected adjustment type: " + src);
    }
    return null;
  }

  @Nullable
  private Adjustment.Add copyAdd(@NotNull Adjustment.Add add) {
    // All four parts are always migrated, so the fragment migration updates the shared state even
    // if a row reference later turns out to be unmappable.
    ItemForest fragment = migrateFragment(add.getFragment());
    RowIdentity under = migrateRowIdentity(add.getUnder());
    RowIdentity after = migrateRowIdentity(add.getAfter());
    RowIdentity before = migrateRowIdentity(add.getBefore());
    // A single unresolved part makes the whole Add null, so callers must expect dropped
    // adjustments.
    if (fragment != null && under != null && after != null && before != null) {
      return new Adjustment.Add(fragment, under, after, before);
    }
    return null;
  }

  @Nullable
  private Adjustment.Move copyMove(@NotNull Adjustment.Move move) {
    RowIdentity moved = migrateRowIdentity(move.getMoved());
    RowIdentity under = migrateRowIdentity(move.getUnder());
    RowIdentity after = migrateRowIdentity(move.getAfter());
    RowIdentity before = migrateRowIdentity(move.getBefore());
    if (moved != null && under != null && after != null && before != null) {
      return new Adjustment.Move(moved, under, after, before);
    }
    return null;
  }

  @Nullable
  private ItemForest migrateFragment(@NotNull ItemForest src) {
    try {
      // The checked exception is wrapped so that copy() does not have to declare it.
      return AdjustmentUtil.getOwnedFragment(src, myStructureId, myUsedOwnedItems, myItemMapping, myItemTypes);
    } catch (StructureException e) {
      throw new StructureRuntimeException(e);
    }
  }

  @Nullable
  private RowIdentity migrateRowIdentity(@NotNull RowIdentity src) {
    // These identities refer to no concrete row, so they carry over unchanged.
    if (src instanceof RowIdentity.Zero || src instanceof RowIdentity.Missing) {
      return src;
    } else if (src instanceof RowIdentity.Simple) {
      long rowId = migrateRowId(((RowIdentity.Simple) src).getRowId());
      // A row id of 0 means the source row was not found, which drops the adjustment.
      return rowId == 0 ? null : new RowIdentity.Simple(rowId);
    } else if (src instanceof ItemPath) {
      // The path is rebuilt spec by spec; one row-id spec that cannot be mapped makes the whole
      // path null.
      List<ItemPath.RowSpec> newPath = new ArrayList<>();
      for (ItemPath.RowSpec spec : ((ItemPath) src).getPath()) {
        ItemPath.RowSpec newSpec = migrateRowSpec(spec);
        if (newSpec == null) {
          return null;
        }
        newPath.add(newSpec);
      }
      return new ItemPath(newPath);
    } else {
      throw new IllegalArgumentException("Unexpected RowIdentity implementation: " + src);
    }
  }

  @Nullable
  private ItemPath.RowSpec migrateRowSpec(@NotNull ItemPath.RowSpec spec) {
    if (spec instanceof ItemPath.RowIdSpec) {
      long rowId = migrateRowId(((ItemPath.RowIdSpec) spec).getRowId());
      return rowId == 0 ? null : new ItemPath.RowIdSpec(rowId);
    } else if (spec instanceof ItemPath.ItemIdSpec) {
      ItemPath.ItemIdSpec idSpec = (ItemPath.ItemIdSpec) spec;
      ItemIdentity itemId = idSpec.getItemId();
      ItemIdentity newItemId = null;
      // Only persistent issue references with a cloner result go to the cloner; all other items
      // are looked up in the shared map.
      if (!idSpec.isPersistent() || myClonerResult == null || !CoreIdentities.isIssue(itemId)) {
        newItemId = myItemMapping.get(itemId);
      } else {
        Long newIssueId = myClonerResult.getNewIssueId(itemId.getLongId());
        if (newIssueId != null) {
          newItemId = CoreIdentities.issue(newIssueId);
        } else {
          // A folder id of 0 is treated as no folder.
          long folderId = myCopierResult.getFailedCloneFolders().get(itemId.getLongId());
          if (folderId != 0) {
            newItemId = CoreIdentities.folder(folderId);
          }
        }
      }
      // If no replacement is found, the original item id is kept, so item specs never cause the
      // path to be dropped.
      return new ItemPath.ItemIdSpec(newItemId != null ? newItemId : itemId, idSpec.getSemantics(), idSpec.isPersistent());
    } else {
      throw new IllegalArgumentException("Unexpected RowSpec implementation: " + spec);
    }
  }

  /**
   * Example: if source row 42 sits at index 3, the result is the target row at index 3; an unknown
   * row gives 0.
   */
  private long migrateRowId(long rowId) {
    if (mySourceIndex != null) {
      int index = mySourceIndex.indexOf(rowId);
      if (index >= 0) {
        return myTargetForest.getRow(index);
      }
    }
    return 0;
  }

}
