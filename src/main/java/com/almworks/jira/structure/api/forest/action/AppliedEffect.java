package com.almworks.jira.structure.api.forest.action;

/**
 * An effect that an action had beyond the forest, e.g. a changed issue.
 */
public interface AppliedEffect {
  /**
   * @return true if the effect changed something outside the plug-in's own data
   */
  boolean isExternal();
}
