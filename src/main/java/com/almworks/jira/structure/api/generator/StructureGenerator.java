package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.StructureRow;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.Set;

/**
 * A generator: a module that builds or changes part of a forest from its parameters, and handles
 * the user's actions on the rows it made. Each generator is one of the kinds nested here.
 */
public interface StructureGenerator {
  /**
   * @return false if the generator cannot work here, e.g. an app it needs is missing
   */
  boolean isAvailable();

  /**
   * Shared by the calls made for one generator while a forest is built or an action handled.
   */
  interface Context {
    /**
     * @return a value kept for the generator between generations, or null
     */
    @Nullable
    <T> T getObject(@NotNull Object key);

    void putObject(@NotNull Object key, @Nullable Object value);
  }

  interface GenerationContext extends Context {
    /**
     * @return the forest generated so far, with its rows
     */
    @NotNull
    ItemForest previewForest();

    /**
     * @return a value kept only for this generation, or null
     */
    @Nullable
    <T> T getTempObject(@NotNull Object key);

    void putTempObject(@NotNull Object key, @Nullable Object value);

    /**
     * The forest is generated again when a filter accepts a change of items.
     */
    void addItemChangeFilter(@NotNull ItemChangeFilter filter);

    /**
     * The forest is generated again when the checker tells so.
     */
    void addUpdateChecker(@NotNull UpdateChecker checker);

    /**
     * @return the changes of items since the last generation
     */
    @NotNull
    ItemVersionUpdate itemsUpdate();

    @NotNull
    ItemVersionUpdate itemsUpdate(@NotNull DataVersion sinceVersion);
  }

  /**
   * Given to action handlers; each handler call must end with {@link #block}, {@link #yield} or
   * {@link #effect}.
   */
  interface HandlingContext extends Context {
    /**
     * The action is not possible.
     */
    void block(@NotNull String message);

    /**
     * This generator does not handle the action; another may.
     */
    void yield(@NotNull String message);

    /**
     * The action is done by the effect; the inverse, if given, undoes it.
     */
    void effect(@NotNull ActionEffect effect, @Nullable ActionEffect inverse);
  }

  /**
   * Given to {@link ActionEffect#apply}.
   */
  interface EffectContext {
    void block(@NotNull String message);

    void yield(@NotNull String message);

    /**
     * @param description what the effect does, for the user
     */
    void effect(@NotNull String description, @NotNull Effect effect);
  }

  interface ItemChangeFilterContext {
  }

  interface UpdateChecker {
    /**
     * @return true if the forest must be generated again
     */
    boolean isUpdateNeeded();
  }

  interface ApplicabilityChecker {
    boolean isApplicableTo(@NotNull StructureRow row);
  }

  /**
   * Adds rows.
   */
  interface Inserter extends StructureGenerator {
    void createFragment(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context,
      @NotNull ItemForestBuilder builder);

    @Nullable
    ActionHandler.InserterActionHandler createActionHandler(@NotNull Map<String, Object> parameters);
  }

  /**
   * Puts rows under group rows.
   */
  interface Grouper extends StructureGenerator {
    @Nullable
    GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context);

    /**
     * @return the label of the semantics of the group rows, or null
     */
    @Nullable
    String getSemanticLabel(@NotNull Map<String, Object> parameters);

    @Nullable
    ActionHandler.GrouperActionHandler createActionHandler(@NotNull Map<String, Object> parameters);

    interface GrouperFunction {
      /**
       * @return the groups of the row; empty if the row is not grouped
       */
      Set<ItemIdentity> getGroups(@NotNull StructureRow row);

      /**
       * @return true if the rows of the group go into no other group
       */
      boolean isExclusiveGroup(@NotNull ItemIdentity group);

      /**
       * Adds the group rows in their order.
       */
      void createGroupRows(Set<ItemIdentity> groups, @NotNull ItemListBuilder builder);
    }
  }

  /**
   * Adds rows under rows.
   */
  interface Extender extends StructureGenerator {
    @Nullable
    ExtenderFunction getExtenderFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context);

    @Nullable
    ActionHandler.ExtenderActionHandler createActionHandler(@NotNull Map<String, Object> parameters);

    interface ExtenderFunction extends ApplicabilityChecker {
      /**
       * Adds the rows that go under the row.
       */
      void extend(@NotNull StructureRow row, @NotNull ItemForestBuilder builder);
    }
  }

  /**
   * Orders sibling rows.
   */
  interface Sorter extends StructureGenerator {
    @Nullable
    ApplicabilityChecker getApplicabilityChecker(@NotNull Map<String, Object> parameters, @NotNull Context context);

    @Nullable
    CompareFunction getCompareFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context);

    @Nullable
    ActionHandler.SorterActionHandler createActionHandler(@NotNull Map<String, Object> parameters);

    interface CompareFunction {
      int compare(@NotNull StructureRow row1, @NotNull StructureRow row2);
    }
  }

  /**
   * Removes rows.
   */
  interface Filter extends StructureGenerator {
  }
}
