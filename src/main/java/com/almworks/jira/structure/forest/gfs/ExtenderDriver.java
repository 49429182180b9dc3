/*
 * Adapts a resolved generator that is an extender. It casts the generator and passes the driver's
 * parameters to it, to get the extender function for a refresh context and the extender's action
 * handler.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.generator.ResolvedGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drives an extender: it adds rows under the rows beside and below its row.
 */
public class ExtenderDriver extends GeneratorDriver {
  ExtenderDriver(@NotNull ResolvedGenerator<?> generator) {
    super(generator);
  }

  @NotNull
  private StructureGenerator.Extender getExtender() {
    // The cast fails with ClassCastException when the wrapped generator is not an Extender, at the
    // first call that needs it.
    return (StructureGenerator.Extender) getGenerator();
  }

  @Nullable
  public StructureGenerator.Extender.ExtenderFunction getExtenderFunction(@NotNull RefreshContext context) {
    return getExtender().getExtenderFunction(getParameters(), context);
  }

  @Nullable
  public ActionHandler.ExtenderActionHandler createActionHandler() {
    return getExtender().createActionHandler(getParameters());
  }
}
