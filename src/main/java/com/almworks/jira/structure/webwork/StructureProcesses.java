/*
 * Backs the processes page, optionally narrowed to one structure. action() requires structure
 * access, then resolves the structure name when a structureId was given, and fails with an error
 * result if the user cannot view that structure. The page also gets the list of effector process
 * statuses to show.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;

import java.util.Arrays;
import java.util.List;

import webwork.action.ResultException;

@SupportedMethods(RequestMethod.GET)
public class StructureProcesses extends StructureActionSupport {
  private final StructureManager myStructureManager;
  private long myStructureId;
  /**
   * Stored already HTML-encoded for display, and null when no structure was selected.
   */
  private String myStructureName;

  public StructureProcesses(StructurePluginHelper pluginHelper, StructureManager structureManager) {
    super(pluginHelper);
    myStructureManager = structureManager;
  }

  protected String action() throws ResultException {
    requireStructureAccessible();
    resolveStructureName();
    return "success";
  }

  private void resolveStructureName() throws ResultException {
    // An id of 0 means no structure filter, so the name stays null and the page shows all
    // processes.
    if (myStructureId == 0)
      return;
    try {
      Structure structure = myStructureManager.getStructure(myStructureId, PermissionLevel.VIEW);
      myStructureName = htmlEncode(structure.getName());
    } catch (StructureException e) {
      // A StructureException, for a missing structure or one the user may not view, becomes the
      // "error" result, with the id in the message.
      throw new ResultException("error", getText("s.manage.edit.notfound", myStructureId));
    }
  }

  public List<EffectorProcess.Status> getEffectorStatuses() {
    // Every status constant, in enum declaration order.
    return Arrays.asList(EffectorProcess.Status.values());
  }

  public long getStructureId() {
    return myStructureId;
  }

  public void setStructureId(long structureId) {
    myStructureId = structureId;
  }

  public String getStructureName() {
    return myStructureName;
  }
}
