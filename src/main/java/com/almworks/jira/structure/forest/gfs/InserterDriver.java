/*
 * Wraps an inserter module. createFragment has it write its rows into the caller's builder during
 * generation, and createActionHandler gets the handler, possibly null, for actions on those rows.
 * Both pass the generator's stored parameters.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.generator.ResolvedGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drives an inserter: the rows it makes go under the inserter's row.
 */
public class InserterDriver extends GeneratorDriver {
  InserterDriver(@NotNull ResolvedGenerator<?> generator) {
    super(generator);
  }

  @NotNull
  private StructureGenerator.Inserter getInserter() {
    // GeneratorDriver.create makes this driver only for Inserter modules, so the cast holds for
    // drivers built there.
    return (StructureGenerator.Inserter) getGenerator();
  }

  public void createFragment(@NotNull RefreshContext context, @NotNull ItemForestBuilder builder) {
    getInserter().createFragment(getParameters(), context, builder);
  }

  @Nullable
  public ActionHandler.InserterActionHandler createActionHandler() {
    return getInserter().createActionHandler(getParameters());
  }
}
