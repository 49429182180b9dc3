/*
 * Archives the selected structure. Until the request is marked executed it only shows the
 * confirmation page. Once executed, it requires an XSRF token, sets and saves the archived flag,
 * and turns off the structure's synchronizers before redirecting.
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
public class StructureArchive extends StructureArchivingActionSupport {
  public StructureArchive(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, AOBasedSyncManager syncManager, StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, recentsManager);
  }

  @Override
  protected String actionArchive() throws ResultException {
    // Without execution this is only the confirmation page, so nothing changes and no token is
    // checked.
    if (!isExecuted())
      return SUCCESS;
    // this page needs XSRF token because it archives the structure
    requireXsrfChecked();
    changeArchivedState(true);
    // Runs only after the archive save succeeds, because changeArchivedState throws on failure and
    // the synchronizers then stay as they were.
    mySyncManager.disableSynchronizers(myStructureId);
    return getRedirect();
  }
}
