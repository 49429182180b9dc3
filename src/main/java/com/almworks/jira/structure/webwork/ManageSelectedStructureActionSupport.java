package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import webwork.action.ResultException;
import webwork.action.ServletActionContext;

/**
 * Base of the pages about one structure, chosen by the "id" parameter.
 */
public abstract class ManageSelectedStructureActionSupport extends ManageStructureActionSupport {
  public static final String CURRENT_STRUCTURE_COOKIE = "structure.current";

  protected final StructureRecentsManager myRecentsManager;
  protected long myStructureId;
  protected Structure myStructure;

  protected ManageSelectedStructureActionSupport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager);
    myRecentsManager = recentsManager;
  }

  /**
   * Checks that the id names a structure that the user can see; else the page shows the error.
   */
  protected void initAction() throws ResultException {
    setManageStructureAsReturnUrl();
    if (myStructureId <= 0 || !myStructureManager.isAccessible(myStructureId, PermissionLevel.VIEW)) {
      throw new ResultException(ERROR, getText("s.manage.perm.error.nostructure", String.valueOf(myStructureId)));
    }
  }

  /**
   * Loads the structure for the page; if it has gone meanwhile, the page gets an error message.
   */
  protected void readStructureData() {
    try {
      myStructure = myStructureManager.getStructure(myStructureId, PermissionLevel.VIEW);
    } catch (StructureException e) {
      myStructure = null;
      addErrorMessage(getText("s.manage.perm.error.nostructure", String.valueOf(myStructureId)));
    }
  }

  /**
   * Makes the structure the user's current one: the most recent on the board, and in the cookie
   * that the board's page reads.
   */
  protected void updateCurrentStructureInCookie() {
    myRecentsManager.addRecentStructure(myHelper.getUser(), myStructureId);
    HttpServletResponse response = ServletActionContext.getResponse();
    if (response != null) {
      Cookie cookie = Util.createCookie(CURRENT_STRUCTURE_COOKIE, String.valueOf(myStructureId), request);
      cookie.setMaxAge(Integer.MAX_VALUE);
      response.addCookie(cookie);
    }
  }

  public long getId() {
    return myStructureId;
  }

  public void setId(long id) {
    myStructureId = id;
  }

  public Structure getStructure() {
    return myStructure;
  }
}
