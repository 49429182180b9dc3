package com.almworks.jira.structure.copy;

import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import org.jetbrains.annotations.NotNull;

/**
 * The forest of a copy, before it is saved: the copied rows (with temporary ids) in the shape of
 * the source rows that could be copied.
 */
public class ForestCopierResult {
  private final ItemForest myCopiedItemForest;
  private final Forest myFilteredSourceForest;
  private final LongLongMap myOriginalToCopiedRowsIds;
  private final LongLongMap myFailedCloneFolders;

  ForestCopierResult(@NotNull ItemForest copiedItemForest, @NotNull Forest filteredSourceForest,
    @NotNull LongLongMap originalToCopiedRowsIds, @NotNull LongLongMap failedCloneFolders)
  {
    myCopiedItemForest = copiedItemForest;
    myFilteredSourceForest = filteredSourceForest;
    myOriginalToCopiedRowsIds = originalToCopiedRowsIds;
    myFailedCloneFolders = failedCloneFolders;
  }

  @NotNull
  public ItemForest getCopiedItemForest() {
    return myCopiedItemForest;
  }

  /**
   * @return the rows of the source that were copied, row for row in the same places as in the copy
   */
  @NotNull
  public Forest getFilteredSourceForest() {
    return myFilteredSourceForest;
  }

  /**
   * @return source row id to the temporary id of its copy
   */
  @NotNull
  public LongLongMap getOriginalToCopiedRowsIds() {
    return myOriginalToCopiedRowsIds;
  }

  /**
   * @return id of an issue whose clone failed to the id of the folder put in its place; 0 for none
   */
  @NotNull
  public LongLongMap getFailedCloneFolders() {
    return myFailedCloneFolders;
  }
}
