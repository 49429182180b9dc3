package com.almworks.jira.structure.api.forest.action;

/**
 * An effect of an action that could not be applied.
 */
public interface EffectProblem {
}
