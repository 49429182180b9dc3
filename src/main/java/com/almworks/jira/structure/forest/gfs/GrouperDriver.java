/*
 * Wraps a grouper module and forwards each request to it with the generator's stored parameters.
 * createGrouperFunction is used during generation, with a RefreshContext. createActionHandler
 * serves actions on grouped rows, and either may return null.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.generator.ResolvedGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drives a grouper: it puts the rows beside its row under group rows it makes.
 */
public class GrouperDriver extends GeneratorDriver {
  GrouperDriver(@NotNull ResolvedGenerator<?> generator) {
    super(generator);
  }

  @NotNull
  private StructureGenerator.Grouper getGrouper() {
    // The cast holds for drivers made by GeneratorDriver.create, which builds this class only when
    // the module is a Grouper.
    return (StructureGenerator.Grouper) getGenerator();
  }

  @Nullable
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull RefreshContext context) {
    return getGrouper().createGrouperFunction(getParameters(), context);
  }

  @Nullable
  public ActionHandler.GrouperActionHandler createActionHandler() {
    return getGrouper().createActionHandler(getParameters());
  }
}
