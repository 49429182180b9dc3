/*
 * Offers the shared Structure checker factory to Jira as a workflow validator factory. All the
 * shared behaviour comes from AbstractStructureWorkflowCheckerFactory, and this class adds only
 * the answer that it is for a validator.
 */
package com.almworks.jira.structure.workflow;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;

public class StructureWorkflowValidatorFactory extends AbstractStructureWorkflowCheckerFactory
  implements WorkflowPluginValidatorFactory
{
  public StructureWorkflowValidatorFactory(StructureManager structureManager, StructurePluginHelper helper,
    StructureQueryParser structureQueryParser, ConstantsManager constantsManager)
  {
    super(structureManager, helper, structureQueryParser, constantsManager);
  }

  /**
   * Always true here, which tells the shared base class that this factory serves a validator.
   */
  @Override
  public boolean isForValidator() {
    return true;
  }
}
