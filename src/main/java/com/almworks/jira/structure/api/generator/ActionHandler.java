package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.row.StructureRow;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles the user's actions on the rows made by a generator, by telling the
 * {@link StructureGenerator.HandlingContext} what they mean.
 */
public interface ActionHandler {
  interface InserterActionHandler extends ActionHandler {
    void addFragment(@NotNull ItemForest fragment, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context);

    void moveRow(@NotNull StructureRow row, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context);

    void removeRow(@NotNull StructureRow row, @NotNull StructureGenerator.HandlingContext context);

    @NotNull
    String getAddOptionDescription();

    @NotNull
    String getMoveOptionDescription();
  }

  interface GrouperActionHandler extends ActionHandler {
    /**
     * @param from the group row the row was under, or null
     * @param to the group row the row goes under, or null
     */
    void moveGroupedItem(@NotNull StructureRow row, @Nullable StructureRow from, @Nullable StructureRow to,
      @NotNull StructureGenerator.HandlingContext context);

    void reorderGroup(@NotNull StructureRow group, @NotNull StructurePosition from, @NotNull StructurePosition to,
      @NotNull StructureGenerator.HandlingContext context);
  }

  interface ExtenderActionHandler extends ActionHandler {
    /**
     * @param from where the row was, or null if it is added
     * @param to where the row goes, or null if it is removed
     */
    void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from, @Nullable StructurePosition to,
      @NotNull StructureGenerator.HandlingContext context);

    void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from, @NotNull StructurePosition to,
      @NotNull StructureGenerator.HandlingContext context);

    @NotNull
    String getAddOptionDescription();

    @NotNull
    String getMoveOptionDescription();

    @NotNull
    String getReorderOptionDescription();
  }

  interface SorterActionHandler extends ActionHandler {
    /**
     * @param from where the row was, or null if it is added
     */
    void moveRow(@NotNull StructureRow row, @Nullable StructurePosition from, @NotNull StructurePosition to,
      @NotNull StructureGenerator.HandlingContext context);
  }
}
