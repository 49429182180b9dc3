/*
 * Web action that hands StructureImportExport a false direction flag, where StructureImport passes
 * true. It also fills in the two hooks that base class declares: the localized text for a failed
 * synchronizer run and the key used as the process name.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.PluginAccessor;

/**
 * Runs a synchronizer once on the selected structure, outbound.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureExport extends StructureImportExport {
  public StructureExport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, StructureSyncManager syncManager, StructureRecentsManager recentsManager,
    ProcessHandleManager handlerManager, PluginAccessor pluginAccessor)
  {
    // The false argument, sixth in the super call, is the only difference from the StructureImport
    // constructor; every service is passed through unchanged.
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, false, recentsManager, handlerManager, pluginAccessor);
  }

  @Override
  protected String getErrorMessage(StructureSynchronizerException e) {
    // The synchronizer exception's own message becomes the argument of the export error text.
    return getText("s.manage.export.error", e.getMessage());
  }

  @Override
  protected String getProcessName() {
    // Returned as a key, without getText, unlike the error message above.
    return "s.manage.export.process";
  }
}
