/*
 * Static factories build the two result kinds used by forest actions: a successful ActionResult
 * and an Interaction that holds parameters. The success overloads all end in ActionResultImpl and
 * fill any missing argument with a null replacement map or an empty list. InteractionImpl takes a
 * snapshot of its parameter list, while ActionResultImpl keeps the lists it was given.
 */
package com.almworks.jira.structure.forest.action;

import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch;
import com.almworks.jira.structure.api.forest.action.EffectProblem;
import com.almworks.jira.structure.api.forest.action.Interaction;
import com.almworks.jira.structure.api.forest.action.InteractionParameter;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionResults {
  /**
   * Passes null rather than an empty map for row id replacements, so callers of
   * getRowIdReplacements must handle null even on this plain success.
   */
  public static ActionResult success() {
    return new ActionResultImpl(null, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
  }

  public static ActionResult success(@Nullable LongLongMap rowIdReplacements) {
    return success(rowIdReplacements, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
  }

  /**
   * The other success overloads delegate to this general form, which adds no checks and hands
   * every argument straight to ActionResultImpl.
   */
  public static ActionResult success(@Nullable LongLongMap rowIdReplacements, @NotNull List<AppliedEffectBatch> appliedEffects, @NotNull List<EffectProblem> effectProblems,
    List<GeneratorAction> generatorActions)
  {
    return new ActionResultImpl(rowIdReplacements, appliedEffects, effectProblems, generatorActions);
  }

  public static Interaction interaction(List<InteractionParameter> parameters) {
    return new InteractionImpl(parameters);
  }

  public static class ActionResultImpl implements ActionResult {
    @Nullable
    private final LongLongMap myRowIdReplacements;
    @NotNull
    private final List<AppliedEffectBatch> myAppliedEffects;
    @NotNull
    private final List<EffectProblem> myEffectProblems;
    @NotNull
    private final List<GeneratorAction> myGeneratorActions;

    /**
     * The lists are stored without copying, so later changes the caller makes to them show through
     * this result.
     */
    public ActionResultImpl(@Nullable LongLongMap rowIdReplacements, @NotNull List<AppliedEffectBatch> appliedEffects, @NotNull List<EffectProblem> effectProblems, @NotNull List<GeneratorAction> generatorActions) {
      myRowIdReplacements = rowIdReplacements;
      myAppliedEffects = appliedEffects;
      myEffectProblems = effectProblems;
      myGeneratorActions = generatorActions;
    }

    @Nullable
    @Override
    public LongLongMap getRowIdReplacements() {
      return myRowIdReplacements;
    }

    @NotNull
    @Override
    public List<AppliedEffectBatch> getAppliedEffects() {
      return myAppliedEffects;
    }

    @NotNull
    @Override
    public List<EffectProblem> getEffectProblems() {
      return myEffectProblems;
    }

    @NotNull
    public List<GeneratorAction> getGeneratorActions() {
      return myGeneratorActions;
    }
  }

  public static class InteractionImpl implements Interaction {
    private final List<InteractionParameter> myParameters;

    /**
     * ImmutableList.copyOf takes a snapshot, so later changes to the caller's list do not reach
     * the interaction; it throws NullPointerException if the list or any element is null.
     */
    public InteractionImpl(List<InteractionParameter> parameters) {
      myParameters = ImmutableList.copyOf(parameters);
    }

    @Override
    public List<InteractionParameter> getParameters() {
      return myParameters;
    }

    @Override
    public String toString() {
      // Delegates to the list's own toString, so the output looks like [a, b].
      return myParameters.toString();
    }
  }
}
