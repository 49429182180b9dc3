package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.structure.commons.rest.ItemSerializer;

import org.jetbrains.annotations.NotNull;

class PathBuilder {
  private final ItemSerializer myItemSerializer;
  private final RowProvider myRowProvider;

  public PathBuilder(RowManager rowManager, ItemTypeRegistry itemTypeRegistry, RowProvider rowProvider) {
    myRowProvider = rowProvider;
    myItemSerializer = new ItemSerializer(itemTypeRegistry, rowManager);
  }

  @NotNull
  public OrderingPath buildParentPath(long rowId, boolean isGroupsPath, @NotNull GeneratorDriver.DriverContext context) {
    return buildParentPath(rowId, getForest(context), isGroupsPath, context);
  }

  /**
   * @param rowId row whose path should be built
   * @param forest forest, which is used to navigate
   * @param isGroupsPath if true then the row is considered as group and will be ordered in groups's path
   * @return path to row's parent
   */
  @NotNull
  public OrderingPath buildParentPath(long rowId, @NotNull Forest forest, boolean isGroupsPath, @NotNull GeneratorDriver.DriverContext context) {
    // Precondition: a groups path is built only for a row that is a group. This is checked only
    // when assertions are enabled.
    assert !isGroupsPath || myRowProvider.isGroup(rowId, context);
    OrderingPath path = new OrderingPath(myItemSerializer, isGroupsPath);
    long parentId = forest.getParent(rowId);
    // Ids of zero or below mean there is no parent, so the walk stops above the top level.
    while (parentId > 0) {
      boolean isGroup = myRowProvider.isGroup(parentId, context);
      // The item id comes through RowProvider, so a changed row takes precedence over the stored
      // one.
      path.add(myRowProvider.getRow(parentId).getItemId(), isGroup);
      parentId = forest.getParent(parentId);
    }
    return path;
  }

  @NotNull
  private Forest getForest(@NotNull GeneratorDriver.DriverContext context) {
    // A refresh works on the preview forest. Any other context must be an ActionContext, or the
    // cast throws ClassCastException.
    return (context instanceof GeneratorDriver.RefreshContext)
            ? ((GeneratorDriver.RefreshContext) context).previewForest().getForest()
            : ((GeneratorDriver.ActionContext)context).currentForest();
  }
}
