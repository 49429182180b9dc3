/*
 * Builds a copy of a structure's stored forest and saves it into another structure.
 * getSourceForest reads the source rows once and caches them. prepare then walks those rows in
 * order, building a forest of new rows with temporary negative ids alongside the matching subset
 * of source rows, and save adds the result to the target structure. Issues are swapped for their
 * clones using the cloner result, and a row that cannot be copied is dropped together with
 * everything below it.
 */
package com.almworks.jira.structure.copy;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.clone.IssueClonerResult;
import com.almworks.jira.structure.db.FolderAO;
import com.almworks.jira.structure.db.ForestAO;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentUtil;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.structure.Encoder;
import com.almworks.structure.commons.db.AOHelper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import net.java.ao.DBParam;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies the stored forest of a structure (not the rows its generators add): issues that were
 * cloned are replaced with their clones, an issue whose clone failed with a folder named after it
 * (or kept as it is), generators are left out unless they are copied too.
 */
public class ForestCopier {
  private final long mySourceStructureId;
  private final boolean myCopyGenerators;
  private final AOHelper myAO;
  private final RowManager myRowManager;
  private final ItemResolver myItemResolver;
  private final IssueManager myIssueManager;
  private final ForestService myForestService;
  private final ExtensionService myExtensionService;
  /**
   * Filled on the first getSourceForest call and not read again, so later changes to the source
   * are not seen by this instance.
   */
  private ItemForest mySourceForest;
  /**
   * The next temporary row id counts down from -1, so copied rows always get negative ids that
   * stay distinct across prepare calls on this instance.
   */
  private long myTempRowId = -1;

  public ForestCopier(long sourceStructureId, boolean copyGenerators, AOHelper ao, RowManager rowManager, ItemResolver itemResolver,
    IssueManager issueManager, ForestService forestService, ExtensionService extensionService)
  {
    mySourceStructureId = sourceStructureId;
    myCopyGenerators = copyGenerators;
    myAO = ao;
    myRowManager = rowManager;
    myItemResolver = itemResolver;
    myIssueManager = issueManager;
    myForestService = forestService;
    myExtensionService = extensionService;
  }

  /**
   * @return the stored forest of the source structure, read once
   */
  @NotNull
  public ItemForest getSourceForest() throws StructureException {
    if (mySourceForest == null) {
      Forest forest = getStoredForest(mySourceStructureId);
      Map<Long, StructureRow> rows = new HashMap<>();
      // Every row id of the forest is resolved to its row so that the item forest can answer
      // getRow for any of them.
      for (int i = 0; i < forest.size(); i++) rows.put(forest.getRow(i), myRowManager.getRow(forest.getRow(i)));
      mySourceForest = ImmutableItemForest.of(forest, rows);
    }
    return mySourceForest;
  }

  /**
   * @return the forest of the structure as stored, without the rows its generators add
   */
  @NotNull
  public Forest getStoredForest(long structureId) throws StructureException {
    // The structure id is narrowed to int for the lookup, and a structure with no stored forest
    // gives the empty forest.
    ForestAO ao = myAO.get(ForestAO.class, (int) structureId);
    try {
      return ao == null ? ArrayForest.EMPTY : Encoder.decodeForest(ao.getForest());
    } catch (IOException e) {
      // A forest that cannot be decoded is reported as a StructureException for that structure.
      throw StructureErrors.FOREST_SOURCE_ACTION_FAILED.forStructure(structureId).withMessage("cannot read forest: " + e);
    }
  }

  /**
   * @param foldersForFailedClones if true, a cloned issue that has no clone is replaced with a folder
   */
  @NotNull
  public ForestCopierResult prepare(@Nullable IssueClonerResult clonerResult, boolean foldersForFailedClones) throws StructureException {
    ItemForest source = getSourceForest();
    Forest forest = source.getForest();
    LongArray sourceRows = new LongArray();
    LongArray copyRows = new LongArray();
    IntArray depths = new IntArray();
    Map<Long, StructureRow> rows = new HashMap<>();
    LongLongHppcOpenHashMap originalToCopied = new LongLongHppcOpenHashMap();
    LongLongHppcOpenHashMap failedCloneFolders = new LongLongHppcOpenHashMap();
    // While a dropped row's subtree is passed over, skipDepth holds that row's depth. For example,
    // with depths 0, 1, 2, 1 and the row at index 1 dropped, it becomes 1; index 2 (depth 2) is
    // skipped, and index 3 (depth 1) resets it and is copied. Without this, children would land
    // under the wrong parent.
    int skipDepth = Integer.MAX_VALUE;
    for (int i = 0; i < forest.size(); i++) {
      int depth = forest.getDepth(i);
      if (depth > skipDepth) continue;
      skipDepth = Integer.MAX_VALUE;
      StructureRow row = source.getRow(forest.getRow(i));
      ItemIdentity item = copiedItem(row.getItemId(), clonerResult, foldersForFailedClones, failedCloneFolders);
      if (item == null) {
        skipDepth = depth;
        continue;
      }
      // Source and copy rows are added in step with the same depth, so the two forests match row
      // for row, and originalToCopied maps each kept source row to its copy.
      long rowId = myTempRowId--;
      sourceRows.add(row.getRowId());
      copyRows.add(rowId);
      depths.add(depth);
      rows.put(rowId, SimpleRow.create(rowId, item, row.getSemantics(), myItemResolver));
      originalToCopied.put(row.getRowId(), rowId);
    }
    // The copy forest gets its own copy of the depths, while the filtered source forest takes the
    // array as it is.
    return new ForestCopierResult(ImmutableItemForest.of(new ArrayForest(copyRows, IntArray.copy(depths), true), rows),
      new ArrayForest(sourceRows, depths, true), originalToCopied, failedCloneFolders);
  }

  @Nullable
  private ItemIdentity copiedItem(ItemIdentity item, @Nullable IssueClonerResult clonerResult, boolean foldersForFailedClones,
    LongLongHppcOpenHashMap failedCloneFolders)
  {
    // Loop markers and missing items are never copied; they are dropped from both forests together
    // with their subtrees.
    if (CoreIdentities.isLoopMarker(item) || CoreIdentities.MISSING_ITEM.equals(item)) return null;
    if (CoreIdentities.isGenerator(item) && !myCopyGenerators) return null;
    // Without a cloner result, or for an item that is not an issue, the item is kept as it is.
    if (clonerResult == null || !CoreIdentities.isIssue(item)) return item;
    Long clone = clonerResult.getNewIssueId(item.getLongId());
    if (clone != null) return CoreIdentities.issue(clone);
    // Any issue the result has no clone for is kept, or, when folders are asked for, replaced by a
    // new folder.
    if (!foldersForFailedClones) return item;
    Issue issue = myIssueManager.getIssueObject(item.getLongId());
    // The folder is named by key and summary, such as "ABC-12 Login fails", or by "#" and the id
    // when the issue cannot be loaded; names are cut to 190 characters.
    String name = issue == null ? "#" + item.getLongId() : issue.getKey() + " " + issue.getSummary();
    // The folder is created in the database here, during prepare and before anything is saved, and
    // its id is recorded against the issue id.
    FolderAO folder = myAO.create(FolderAO.class, new DBParam(FolderAO.NAME, name.length() > 190 ? name.substring(0, 190) : name));
    failedCloneFolders.put(item.getLongId(), folder.getID());
    return CoreIdentities.folder(folder.getID());
  }

  /**
   * Puts the copied forest into the structure, with items of its own where a structure owns them
   * (a copied generator is a new generator of the copy).
   */
  @NotNull
  public ActionResult save(long structureId, @NotNull ItemForest forest) throws StructureException {
    // The forest is first turned into the fragment the target structure owns, using the item types
    // from the extension service. It is then added through the structure's forest source in one
    // action, whose result is returned.
    ItemForest owned = AdjustmentUtil.getOwnedFragment(forest, structureId, new ItemIdentitySet(), new HashMap<>(),
      myExtensionService.getStructureItemTypes());
    return myForestService.getForestSource(ForestSpec.structure(structureId)).apply(new ForestAction.Add(owned, 0, 0, 0));
  }
}
