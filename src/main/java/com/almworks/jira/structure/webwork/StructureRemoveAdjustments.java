/*
 * Shows the manual adjustments of the selected structure and, on submission, deletes them all.
 * action() sends anonymous users to "securitybreach", requires access to the structure, selects
 * it, and loads the service state, the structure's flag and its adjustments. A submission must
 * also pass the token check and have EDIT permission on the structure before the deletion and the
 * redirect.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureRemoveAdjustments extends ManageSelectedStructureActionSupport {
  private final ManualAdjustmentService myAdjustmentService;
  private boolean myServiceEnabled;
  // Captured in readStructureData, so the removal decision uses the same values the page showed.
  private boolean myAdjustmentsEnabledForStructure;
  private ManualAdjustments myAdjustments;

  public StructureRemoveAdjustments(StructurePluginHelper pluginHelper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureRecentsManager recentsManager,
    ManualAdjustmentService adjustmentService)
  {
    super(pluginHelper, projectRoleManager, projectManager, structureManager, recentsManager);
    myAdjustmentService = adjustmentService;
  }

  protected String action() throws ResultException {
    if (!myHelper.isAuthenticated())
      return "securitybreach";
    requireStructureAccessible();
    // Must run before readStructureData, which relies on myStructureId being set.
    initAction();
    readStructureData();
    if (isExecuted()) {
      requireXsrfChecked();
      // a change of the structure's rows, which needs EDIT as the forest's changes do
      if (!myStructureManager.isAccessible(myStructureId, PermissionLevel.EDIT))
        throw new ResultException(ERROR, getText("s.manage.perm.error.nostructure", myStructureId));
      removeManualAdjustments();
      return getRedirect();
    }
    return "success";
  }

  @Override
  protected void readStructureData() {
    super.readStructureData();
    // The inherited read is expected to leave a positive structure id, since every lookup below is
    // keyed on it.
    assert myStructureId > 0;
    myServiceEnabled = myAdjustmentService.isEnabled();
    myAdjustmentsEnabledForStructure = myAdjustmentService.isEnabledForStructure(myStructureId);
    myAdjustments = myAdjustmentService.getAdjustments(myStructureId);
  }

  private void removeManualAdjustments() {
    // Nothing is deleted when the service is off, the structure has adjustments disabled, or there
    // is nothing stored. The caller still redirects as if the removal had succeeded.
    if (!myServiceEnabled || !myAdjustmentsEnabledForStructure || myAdjustments == null)
      return;
    myAdjustmentService.deleteAdjustments(myStructureId);
  }

  public boolean serviceDisabled() {
    return !myServiceEnabled;
  }

  public boolean adjustmentsDisabledForStructure() {
    return !myAdjustmentsEnabledForStructure;
  }

  public boolean structureHasNoAdjustments() {
    // A null adjustments object is taken to mean the structure has none.
    return myAdjustments == null;
  }

  public int getAdjustmentCount() {
    // Gives 0 when there are no adjustments, so the page can always show a count.
    return myAdjustments == null ? 0 : myAdjustments.getAdjustments().size();
  }
}
