package com.almworks.jira.structure.api.forest.action;

import com.almworks.integers.LongLongMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * The outcome of a forest action.
 */
public interface ActionResult {
  /**
   * @return the ids of the rows the action created, keyed by the ids given in the action; null if none
   */
  @Nullable
  LongLongMap getRowIdReplacements();

  @NotNull
  List<AppliedEffectBatch> getAppliedEffects();

  @NotNull
  List<EffectProblem> getEffectProblems();
}
