package com.almworks.jira.structure.api.forest.item;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.RowRetriever;
import org.jetbrains.annotations.NotNull;

/**
 * A forest that also holds its rows, so the items of its rows are known without a row manager.
 */
public interface ItemForest extends RowRetriever {
  @NotNull
  Forest getForest();
}
