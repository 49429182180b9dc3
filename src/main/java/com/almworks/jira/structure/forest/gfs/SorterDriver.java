package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.generator.ResolvedGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drives a sorter: it orders the rows under its row's parent, at every level.
 */
public class SorterDriver extends GeneratorDriver {
  SorterDriver(@NotNull ResolvedGenerator<?> generator) {
    super(generator);
  }

  @NotNull
  private StructureGenerator.Sorter getSorter() {
    return (StructureGenerator.Sorter) getGenerator();
  }

  /**
   * @return which rows the sorter orders; null if it orders all
   */
  @Nullable
  public StructureGenerator.ApplicabilityChecker getApplicabilityChecker(@NotNull RefreshContext context) {
    return getSorter().getApplicabilityChecker(getParameters(), context);
  }

  @Nullable
  public StructureGenerator.Sorter.CompareFunction getCompareFunction(@NotNull RefreshContext context) {
    return getSorter().getCompareFunction(getParameters(), context);
  }

  @Nullable
  public ActionHandler.SorterActionHandler createActionHandler() {
    return getSorter().createActionHandler(getParameters());
  }
}
