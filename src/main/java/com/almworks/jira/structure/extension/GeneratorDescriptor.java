/*
 * Generic module descriptor for structure generators; the type parameter lets any
 * StructureGenerator subtype be the module class, and everything else is inherited from
 * AutomationDescriptor.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Descriptor of a generator module.
 */
public class GeneratorDescriptor<T extends StructureGenerator> extends AutomationDescriptor<T> {
  public GeneratorDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
