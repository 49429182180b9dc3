/*
 * Lists, on a GET-only page, the structures the current user can view. action only checks that the
 * plug-in is available to the user; the list itself is fetched when the view calls getStructures.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import java.util.List;

import webwork.action.ResultException;

/**
 * The structure management page: the structures the user can see, archived ones included, with the
 * pages that act on each.
 */
@SupportedMethods(RequestMethod.GET)
public class ManageStructure extends ManageStructureActionSupport {
  public ManageStructure(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager);
  }

  @Override
  protected String action() throws ResultException {
    // Gives "disabled" or "securitybreach" instead of the list when the plug-in is unavailable.
    requireStructureAccessible();
    return SUCCESS;
  }

  public List<Structure> getStructures() {
    // Queried anew on each call, at VIEW level, with the flag set to true.
    return myStructureManager.getAllStructures(PermissionLevel.VIEW, true);
  }
}
