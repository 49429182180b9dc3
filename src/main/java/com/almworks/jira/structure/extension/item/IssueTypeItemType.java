/*
 * Issue types as items of the issue-type key, fetched by string id through the ConstantsManager
 * passed to AbstractIssueConstantItemType.
 */
package com.almworks.jira.structure.extension.item;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;

/**
 * Issue type constants, looked up by string id.
 */
public class IssueTypeItemType extends AbstractIssueConstantItemType<IssueType> {
  public IssueTypeItemType(ConstantsManager constantsManager) {
    super(constantsManager, "com.almworks.jira.structure:type-issuetype");
  }

  @Override
  protected IssueType getById(String id) {
    // Lookup hook for the superclass; the id is passed to ConstantsManager as is.
    return myConstantsManager.getIssueType(id);
  }
}
