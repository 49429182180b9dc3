/*
 * Plugin module descriptor whose module type is the core extension interface. Only a constructor
 * is added here, so all parsing and module creation come from the base Jira descriptor.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class SQuerySkeletonFactoryDescriptor extends AbstractJiraModuleDescriptor<StructureCoreExtension> {
  public SQuerySkeletonFactoryDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
