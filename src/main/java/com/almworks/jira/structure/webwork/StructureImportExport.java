/*
 * Web action that runs a single synchronization of the selected structure and then sends the user
 * to a progress page for the background process. action() checks authentication, structure access
 * and sync permission, and reads the structure data. It then shows the form with default values
 * until the form is submitted. On submission it checks the XSRF token, builds parameters through
 * createParams, and creates a process handle. It passes that handle's id to resyncOnce and
 * redirects to the process page. Subclasses supply the error text for a failed sync and the
 * process name shown on that page.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.PluginAccessor;

import webwork.action.ResultException;

public abstract class StructureImportExport extends SyncSelectedStructureActionSupport {
  private final boolean myInbound;
  /**
   * Creates the process handles whose ids link the resync run to the progress page.
   */
  private final ProcessHandleManager myHandlerManager;

  public StructureImportExport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager,
    boolean inbound, StructureRecentsManager recentsManager, ProcessHandleManager handlerManager, PluginAccessor pluginAccessor)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, recentsManager, pluginAccessor);
    myInbound = inbound;
    myHandlerManager = handlerManager;
  }

  /**
   * The checks run in order: authentication, structure access, sync permission. Only after all of
   * them pass is any sync state read, so a denied user never reaches the form or the resync.
   */
  protected String action() throws ResultException {
    if (!myHelper.isAuthenticated())
      return "securitybreach";

    requireStructureAccessible();
    initAction();
    requireSynchronizationAllowed();
    readStructureData();

    // With no sync type chosen, the plain success view is shown instead of the parameter form.
    if (mySynctype == null)
      return "success";

    initDescriptor();

    // On the first visit nothing is submitted, so the form is filled from defaults rather than
    // from request values.
    if (!isExecuted()) {
      myUseDefaultParameters = true;
      return "form";
    }

    // The XSRF token is only checked on submission, because the GET path above never changes
    // anything.
    requireXsrfChecked();

    updateCurrentStructureInCookie();

    Object params = createParams();

    try {
      // The handle is created first, so its id can be handed to resyncOnce and reused for the
      // redirect.
      ProcessHandle handle =myHandlerManager.createNew(StructureAuth.getUser(), createDisplayParameters());
      mySyncManager.resyncOnce(getSelectedModule(), params, getId(), StructureAuth.getUser(), handle.getId());
      return getRedirectToProcess(handle.getId());
    } catch (StructureSynchronizerException e) {
      // A failed sync returns to the form with the subclass's message instead of redirecting.
      addErrorMessage(getErrorMessage(e));
      return "form";
    }
  }

  /**
   * The progress page offers two buttons: open this structure's board by its id, or go to the
   * manage page.
   */
  private ProcessDisplayParameters createDisplayParameters() {
    final String managePageURL = "ManageStructure.jspa";
    final String structureBoardURL = "StructureBoard.jspa?s=" + getId();

    return new ProcessDisplayParameters.Builder()
      .withProcessName(getProcessName())
      .addButton(structureBoardURL, "s.manage.op.open-structure")
      .addButton(managePageURL, "s.manage.title.singular")
      .build();
  }

  protected abstract String getErrorMessage(StructureSynchronizerException e);

  @Override
  protected boolean isModuleSuitableForAction(StructureSynchronizer m) {
    // Only synchronizer modules that report themselves available can be chosen here.
    return m.isAvailable();
  }

  @Override
  protected void requireSynchronizationAllowed() throws ResultException {
    // Denial is raised as a ResultException carrying the securitybreach result, not returned as a
    // value.
    if (!isSynchronizationAllowed())
      throw new ResultException("securitybreach");
  }

  protected void checkRequirements() throws ResultException {}

  protected abstract String getProcessName();
}
