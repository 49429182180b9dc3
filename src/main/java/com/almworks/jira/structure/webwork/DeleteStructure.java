/*
 * A webwork action that deletes the selected structure in two steps. Without execution it reads
 * the structure data and returns SUCCESS. On execution it sets the return URL, checks XSRF,
 * deletes the structure through the manager and redirects.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class DeleteStructure extends ManageSelectedStructureActionSupport {
  private final ForestService myForestService;

  public DeleteStructure(StructureManager structureManager, StructurePluginHelper helper, ProjectManager projectManager,
    ProjectRoleManager projectRoleManager, StructureRecentsManager recentsManager, ForestService forestService)
  {
    super(helper, projectRoleManager, projectManager, structureManager, recentsManager);
    myForestService = forestService;
  }

  @Override
  protected String action() throws ResultException {
    requireStructureAccessible();
    initAction();
    // The first request only loads the structure data for the page. Nothing is deleted until the
    // action is executed.
    if (!isExecuted()) {
      readStructureData();
      return SUCCESS;
    }

    // The return URL is set before the XSRF check and the deletion, so it is already in place for
    // the redirect, which goes to the list of all structures.
    setDefaultReturnUrl("/secure/ManageStructure.jspa?view=all");
    requireXsrfChecked();
    deleteStructure();
    return getRedirect();
  }

  private void deleteStructure() throws ResultException {
    try {
      myStructureManager.deleteStructure(myStructureId);
    } catch (StructureException e) {
      // A StructureException becomes a ResultException with ERROR and a localized message that
      // includes the exception's own localized text.
      throw new ResultException(ERROR, getText("s.manage.delete.error", e.getLocalizedMessage()));
    }
  }

  // A public getter. The delete logic in this class does not use it.
  public ForestService getForestService() {
    return myForestService;
  }


}
