/*
 * Generator descriptor specialized to sorter generators. Only the type parameter and constructor
 * are given, and the class is final.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public final class SorterDescriptor extends GeneratorDescriptor<StructureGenerator.Sorter> {
  public SorterDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
