/*
 * Priorities as items of the priority key, fetched by string id through the ConstantsManager
 * passed to AbstractIssueConstantItemType.
 */
package com.almworks.jira.structure.extension.item;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.priority.Priority;

/**
 * Priority constants, looked up by string id.
 */
public class PriorityItemType extends AbstractIssueConstantItemType<Priority> {
  public PriorityItemType(ConstantsManager constantsManager) {
    super(constantsManager, "com.almworks.jira.structure:type-priority");
  }

  @Override
  protected Priority getById(String id) {
    // Lookup hook for the superclass; the id is passed to ConstantsManager as is.
    return myConstantsManager.getPriorityObject(id);
  }
}
