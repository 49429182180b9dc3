package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.ConfigurableGenerator;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.generator.ResolvedGenerator;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generator item: a generator module with the parameters of one generator, which runs it while a
 * forest is generated and hands it the actions on the rows it made. There is a driver class for
 * each kind of generator.
 */
public abstract class GeneratorDriver {
  private final ResolvedGenerator<?> myGenerator;

  protected GeneratorDriver(@NotNull ResolvedGenerator<?> generator) {
    myGenerator = generator;
  }

  /**
   * @return the driver for the kind of the generator, or null if the kind is not supported
   */
  @Nullable
  public static GeneratorDriver create(@NotNull ResolvedGenerator<?> generator) {
    StructureGenerator module = generator.getGenerator();
    if (module instanceof StructureGenerator.Inserter) return new InserterDriver(generator);
    if (module instanceof StructureGenerator.Extender) return new ExtenderDriver(generator);
    if (module instanceof StructureGenerator.Grouper) return new GrouperDriver(generator);
    if (module instanceof StructureGenerator.Sorter) return new SorterDriver(generator);
    return null;
  }

  public long getGeneratorId() {
    return myGenerator.getId();
  }

  @NotNull
  public String getModuleKey() {
    return myGenerator.getModuleKey();
  }

  @NotNull
  public Map<String, Object> getParameters() {
    return myGenerator.getParameters();
  }

  @Nullable
  public Long getOwningStructure() {
    return myGenerator.getOwningStructure();
  }

  @Nullable
  public GeneratorDescriptor<?> getDescriptor() {
    return myGenerator.getDescriptor();
  }

  @NotNull
  protected StructureGenerator getGenerator() {
    return myGenerator.getGenerator();
  }

  public boolean isAvailable() {
    return getGenerator().isAvailable();
  }

  /**
   * Adds the values that the summary template of the generator shows: its parameters, and those
   * that a configurable generator makes of them.
   */
  public void putSummaryParameters(@NotNull Map<String, Object> summaryParameters) {
    summaryParameters.putAll(getParameters());
    StructureGenerator generator = getGenerator();
    if (generator instanceof ConfigurableGenerator) {
      ((ConfigurableGenerator) generator).addParametersForSummary(getParameters(), summaryParameters);
    }
  }

  @Nullable
  public String getIconHtmlOrNull() {
    GeneratorDescriptor<?> descriptor = getDescriptor();
    return descriptor == null ? null : descriptor.getIconSpan();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + getGeneratorId() + ":" + getModuleKey() + ")";
  }

  /**
   * What a driver learns about the forest while it generates or handles an action.
   */
  public interface DriverContext {
    /**
     * @return the driver of the generator that made the row, or null for a row of the skeleton
     */
    @Nullable
    GeneratorDriver getCreator(long rowId);
  }

  /**
   * The context of a generator while the forest is generated.
   */
  public interface RefreshContext extends DriverContext, StructureGenerator.GenerationContext {
    /**
     * Notes that the generator stopped at its limit of rows, so the result is incomplete.
     */
    void addHitLimit(int limit);

    /**
     * @return the depth of the rows being extended, counted from the rows that were there before
     * extenders ran (0)
     */
    int getCurrentLevel();

    /**
     * @return the rows of the current level, in forest order
     */
    @NotNull
    LongList getCurrentLevelRows();

    /**
     * @return true if extenders go level by level, so a level's rows are all known before any is
     * extended
     */
    boolean isBreadthFirstTraversalEnabled();
  }

  /**
   * The context of a generator while it handles an action on the forest.
   */
  public interface ActionContext extends DriverContext, StructureGenerator.HandlingContext {
    /**
     * @return true if an action the generator blocks could be kept as a manual adjustment instead
     */
    boolean isManualAdjustmentPossible();

    /**
     * @return the generated forest the action is applied to
     */
    @NotNull
    Forest currentForest();

    /**
     * @return the fragment with the rows that the extenders at the place of the action would add
     */
    @NotNull
    ItemForest generateFragmentUsingExtenders(@NotNull ItemForest fragment);
  }
}
