/*
 * Holds the Jira and structure managers that the management pages share, plus helpers that aim
 * their redirects back at the management page and guard synchronization.
 * ManageSelectedStructureActionSupport's initAction calls setManageStructureAsReturnUrl, so
 * getRedirect lands on MANAGE_STRUCTURE_URL when the request carries no return URL.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

/**
 * Base of the pages reached from the structure management page, to which they return by default.
 */
public abstract class ManageStructureActionSupport extends StructureActionSupport {
  /**
   * The default redirect target set by setManageStructureAsReturnUrl.
   */
  public static final String MANAGE_STRUCTURE_URL = "/secure/ManageStructure.jspa";

  protected final ProjectRoleManager myProjectRoleManager;
  protected final ProjectManager myProjectManager;
  protected final StructureManager myStructureManager;

  protected ManageStructureActionSupport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager)
  {
    super(helper);
    myProjectRoleManager = projectRoleManager;
    myProjectManager = projectManager;
    myStructureManager = structureManager;
  }

  protected void setManageStructureAsReturnUrl() {
    setDefaultReturnUrl(MANAGE_STRUCTURE_URL);
  }

  public boolean isSynchronizationAllowed() {
    // Decided per user by the plug-in configuration.
    return myHelper.getConfiguration().isSynchronizationAllowed(myHelper.getUser());
  }

  protected void requireSynchronizationAllowed() throws ResultException {
    // Ends the page with the error result and the "not allowed" text when the user may not
    // synchronize.
    if (!isSynchronizationAllowed()) throw new ResultException(ERROR, getText("s.manage.sync.not-allowed"));
  }
}
