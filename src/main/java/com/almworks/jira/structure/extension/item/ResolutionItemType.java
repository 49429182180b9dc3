/*
 * Resolutions as items of the resolution key, fetched by string id through the ConstantsManager
 * passed to AbstractIssueConstantItemType.
 */
package com.almworks.jira.structure.extension.item;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.resolution.Resolution;

/**
 * Resolution constants, looked up by string id.
 */
public class ResolutionItemType extends AbstractIssueConstantItemType<Resolution> {
  public ResolutionItemType(ConstantsManager constantsManager) {
    super(constantsManager, "com.almworks.jira.structure:type-resolution");
  }

  @Override
  protected Resolution getById(String id) {
    // Lookup hook for the superclass; the id is passed to ConstantsManager as is.
    return myConstantsManager.getResolution(id);
  }
}
