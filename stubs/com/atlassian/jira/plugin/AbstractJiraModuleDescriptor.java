// Stand-in for the Jira host API: base of module descriptors with the i18n of the current user.
package com.atlassian.jira.plugin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

public abstract class AbstractJiraModuleDescriptor<T> extends AbstractModuleDescriptor<T> {
  private final JiraAuthenticationContext myAuthenticationContext;

  protected AbstractJiraModuleDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(moduleFactory);
    myAuthenticationContext = authenticationContext;
  }

  protected JiraAuthenticationContext getAuthenticationContext() {
    return myAuthenticationContext;
  }

  public I18nHelper getI18nBean() {
    return myAuthenticationContext.getI18nHelper();
  }
}
