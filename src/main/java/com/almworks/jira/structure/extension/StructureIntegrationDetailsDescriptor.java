/*
 * Plugin module descriptor for integration details modules. It only forwards the authentication
 * context and module factory to the base Jira descriptor, which handles parsing and instantiation.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.extension.StructureIntegrationDetails;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class StructureIntegrationDetailsDescriptor extends AbstractJiraModuleDescriptor<StructureIntegrationDetails> {
  public StructureIntegrationDetailsDescriptor(JiraAuthenticationContext authenticationContext,
    ModuleFactory moduleFactory)
  {
    super(authenticationContext, moduleFactory);
  }
}
