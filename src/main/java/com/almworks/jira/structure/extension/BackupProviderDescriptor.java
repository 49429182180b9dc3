/*
 * A plugin module descriptor for backup providers, adding nothing to the base descriptor beyond
 * fixing the module type.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Descriptor for backup provider modules.
 */
public class BackupProviderDescriptor extends AbstractJiraModuleDescriptor<StructureBackupProvider> {
  /**
   * The constructor just passes the authentication context and the module factory to the base
   * class.
   */
  public BackupProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
