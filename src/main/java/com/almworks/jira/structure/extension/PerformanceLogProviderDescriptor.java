/*
 * Plugin module descriptor for performance log providers. It adds nothing to the base Jira
 * descriptor, and its protected constructor limits creation to subclasses and this package.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class PerformanceLogProviderDescriptor extends AbstractJiraModuleDescriptor<PerformanceLogProvider> {
  protected PerformanceLogProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
