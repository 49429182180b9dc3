package com.almworks.jira.structure.api.forest.action;

/**
 * The effects applied together by one action.
 */
public interface AppliedEffectBatch {
}
