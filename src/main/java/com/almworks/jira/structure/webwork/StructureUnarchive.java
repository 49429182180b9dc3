/*
 * Web action that takes a structure out of the archive by overriding actionArchive from
 * StructureArchivingActionSupport. A submitted request must pass the XSRF check before
 * changeArchivedState(false) runs, and the user is then redirected.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureUnarchive extends StructureArchivingActionSupport {
  public StructureUnarchive(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, AOBasedSyncManager syncManager, StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, recentsManager);
  }

  @Override
  protected String actionArchive() throws ResultException {
    // The first request only shows the confirmation page; the synchronizers that archiving turned
    // off stay off.
    if (!isExecuted())
      return SUCCESS;
    // The token is checked before any change, so a forged or replayed submission changes nothing.
    requireXsrfChecked();
    // False is the archived state being set, so the structure leaves the archive.
    changeArchivedState(false);
    // getRedirect comes from the base class; the action ends with a redirect instead of rendering
    // a view.
    return getRedirect();
  }
}
