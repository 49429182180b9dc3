/*
 * A plugin module descriptor for calendar providers, adding nothing to the base descriptor beyond
 * fixing the module type.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.calendar.CalendarProvider;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Descriptor for calendar provider modules.
 */
public class CalendarProviderDescriptor extends AbstractJiraModuleDescriptor<CalendarProvider> {
  /**
   * The constructor just passes the authentication context and the module factory to the base
   * class.
   */
  public CalendarProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
