/*
 * Declares the Jira plugin module descriptor whose module objects are effect providers; it adds
 * nothing to the base descriptor and only hands its two collaborators to the superclass.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.effect.EffectProvider;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Descriptor for effect provider modules.
 */
public class EffectProviderDescriptor extends AbstractJiraModuleDescriptor<EffectProvider> {
  public EffectProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
