/*
 * Shared base for actions that change a structure's archived state. The final action() fixes the
 * order: require access to the structure, initialise, read its data, default the return URL to the
 * all-structures management page, then call the subclass's actionArchive. It also reports the
 * structure's installed synchronizers and whether any has autosync enabled.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import java.util.List;

import webwork.action.ResultException;

public abstract class StructureArchivingActionSupport extends ManageSelectedStructureActionSupport {
  protected final AOBasedSyncManager mySyncManager;

  public StructureArchivingActionSupport(StructurePluginHelper ownerHelper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, AOBasedSyncManager syncManager,
    StructureRecentsManager recentsManager)
  {
    super(ownerHelper, projectRoleManager, projectManager, structureManager, recentsManager);
    mySyncManager = syncManager;
  }

  /**
   * Because this method is final, subclasses cannot skip the access check or run before the
   * structure data is loaded.
   */
  protected final String action() throws ResultException {
    requireStructureAccessible();
    initAction();
    readStructureData();
    setDefaultReturnUrl("/secure/ManageStructure.jspa?view=all");
    return actionArchive();
  }

  protected abstract String actionArchive() throws ResultException;

  /**
   * Stops at the first synchronizer with autosync on and returns false when none are installed.
   */
  public final boolean hasEnabledSynchronizers() {
    for (SyncInstance syncInstance : getInstalledSynchronizers()) {
      if (mySyncManager.isAutosyncEnabled(syncInstance.getId()))
        return true;
    }
    return false;
  }

  public final boolean hasInstalledSynchronizers() {
    return !getInstalledSynchronizers().isEmpty();
  }

  /**
   * Each call asks the sync manager again, so the two has-methods each do their own lookup.
   */
  protected final List<SyncInstance> getInstalledSynchronizers() {
    return mySyncManager.getInstalledSynchronizersForStructure(myStructureId);
  }

  protected final void changeArchivedState(boolean flag) throws ResultException {
    try {
      // A StructureException from setting or saving becomes an ERROR result carrying a message for
      // the user.
      myStructure.setArchived(flag).saveChanges();
    } catch (StructureException e) {
      throw new ResultException(StructureActionSupport.ERROR, getUserText(e));
    }
  }

  protected final String getUserText(StructureException e) {
    // A missing or inaccessible structure gets a message naming that structure. Any other error
    // puts its message, localized for the current user, inside a generic edit-error text.
    if (e.getError() == StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE)
      return getText("s.manage.perm.error.nostructure", e.getStructure());
    else
      return getText("s.manage.edit.error", e.getLocalizedMessage(myHelper.getUser()));
  }
}
