/*
 * Plugin module descriptor for core extension modules. It only passes the authentication context
 * and module factory to the base Jira descriptor, which does all parsing and instantiation.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class StructureCoreExtensionDescriptor extends AbstractJiraModuleDescriptor<StructureCoreExtension> {
  public StructureCoreExtensionDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
