/*
 * Module descriptor for effector modules; apart from the constructor, which forwards its two
 * collaborators, every behaviour comes from AutomationDescriptor.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.effector.Effector;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Descriptor of an effector module.
 */
public class EffectorDescriptor extends AutomationDescriptor<Effector> {
  public EffectorDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
