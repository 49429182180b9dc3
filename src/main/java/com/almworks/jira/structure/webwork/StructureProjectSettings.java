/*
 * Lets a project administrator view and change which structure is the default for one project.
 * action() redirects to a project page when the key is missing, the project is unknown, or the
 * user lacks ADMINISTER_PROJECTS. Otherwise it reads the project's settings and resolves the
 * project default structure and the system default structure, each at VIEW level. On a submitted
 * form, changeDefaultStructure() then writes the new default and redirects back to this page.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureProjectSettings extends StructureActionSupport {
  private final StructureManager myStructureManager;

  private String myProjectKey;
  private Project myProject;
  private boolean myProjectEnabledForStructure;
  // Read from configuration even when the structure behind it cannot be viewed, so it may point at
  // a structure that myProjectStructure does not hold.
  private long myProjectDefaultStructureId;
  private long mySystemDefaultStructureId;
  private Structure myProjectStructure;
  private Structure mySystemStructure;
  private boolean myDefaultStructureSetForProject;

  // A negative value resets the project to the system default, and a positive value names a
  // structure. Null or 0 is rejected by checkValidSid.
  private Long mySid;

  public StructureProjectSettings(StructurePluginHelper pluginHelper, StructureManager structureManager) {
    super(pluginHelper);
    myStructureManager = structureManager;
  }

  protected String action() throws ResultException {
    if (myProjectKey == null)
      return redirectToProjectPage();
    myProject = myHelper.getProjectManager().getProjectObjByKey(myProjectKey);
    if (myProject == null)
      return redirectToProjectPage();
    ApplicationUser user = myHelper.getUser();
    if (!myHelper.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, myProject, user))
      return redirectToProjectPage();
    StructureConfiguration configuration = myHelper.getConfiguration();
    myProjectEnabledForStructure = configuration.isProjectEnabled(myProject);
    myDefaultStructureSetForProject = configuration.isDefaultStructureSetForProject(myProject);
    myProjectDefaultStructureId = configuration.getDefaultStructureId(myProject);
    try {
      // The lookup happens before any change, so after a submission the page state reflects the
      // old default until the redirect reloads it.
      myProjectStructure = myStructureManager.getStructure(myProjectDefaultStructureId, PermissionLevel.VIEW);
    } catch (StructureException e) {
      // A project default the user cannot view is shown as not set, while
      // myProjectDefaultStructureId keeps the stored id.
      myDefaultStructureSetForProject = false;
      // innocent
    }
    // A null project asks for the system-wide default.
    mySystemDefaultStructureId = configuration.getDefaultStructureId(null);
    try {
      mySystemStructure = myStructureManager.getStructure(mySystemDefaultStructureId, PermissionLevel.VIEW);
    } catch (StructureException e) {
      // innocent
    }
    if (isExecuted())
      return changeDefaultStructure();
    return "success";
  }

  private String changeDefaultStructure() throws ResultException {
    requireXsrfChecked();
    // For example, sid -1 clears the project default and sid 15 sets structure 15 if it is
    // viewable. Sid 0 or a missing sid goes to checkValidSid and fails.
    if (mySid != null && mySid < 0) {
      // system
      myHelper.getConfiguration().setDefaultStructureId(myProject, null);
    } else {
      // Throws on an invalid sid, so the configuration is written only for a structure the user
      // can view.
      checkValidSid("success");
      myHelper.getConfiguration().setDefaultStructureId(myProject, mySid);
    }
    return getRedirect("StructureProjectSettings.jspa?projectKey=" + myProjectKey);
  }

  // Returns only when sid is positive and the structure is viewable at VIEW level. In every other
  // case it records a "sid" field error and throws ResultException with the given view, so the
  // form is shown again with that error.
  private void checkValidSid(String view) throws ResultException {
    if (mySid != null && mySid > 0) {
      try {
        myStructureManager.getStructure(mySid, PermissionLevel.VIEW);
        return;
      } catch (StructureException e) {
        addError("sid", getText("s.admin.defaults.sid-invalid"));
      }
    } else {
      addError("sid", getText("s.admin.defaults.sid-invalid"));
    }
    throw new ResultException(view);
  }

  private String redirectToProjectPage() {
    // With no key it goes to the project list, and otherwise to that project's configuration page
    // with the key URL-encoded.
    return getRedirect(myProjectKey == null ? "/secure/project/ViewProjects.jspa" : "/plugins/servlet/project-config/" + StructureUtil.encodeURL(myProjectKey));
  }

  public String getProjectKey() {
    return myProjectKey;
  }

  public void setProjectKey(String projectKey) {
    // The key is stored decoded, and redirectToProjectPage encodes it again.
    myProjectKey = StructureUtil.decodeURL(projectKey);
  }

  public Project getProject() {
    return myProject;
  }

  public boolean isProjectEnabledForStructure() {
    return myProjectEnabledForStructure;
  }

  public long getProjectDefaultStructureId() {
    return myProjectDefaultStructureId;
  }

  public Structure getProjectStructure() {
    return myProjectStructure;
  }

  public Structure getSystemStructure() {
    return mySystemStructure;
  }

  public StructureManager getStructureManager() {
    return myStructureManager;
  }

  public long getSystemDefaultStructureId() {
    return mySystemDefaultStructureId;
  }

  public boolean isSystemStructureSet() {
    // An archived system default counts as not set.
    return mySystemStructure != null && !mySystemStructure.isArchived();
  }

  public boolean isProjectStructureSet() {
    // An archived project default counts as not set.
    return myProjectStructure != null && !myProjectStructure.isArchived();
  }

  public boolean isDefaultStructureSetForProject() {
    return myDefaultStructureSetForProject;
  }

  public List<Structure> getViewableStructures() {
    return myStructureManager.getAllStructures(PermissionLevel.VIEW);
  }

  public Long getSid() {
    return mySid;
  }

  public void setSid(Long sid) {
    mySid = sid;
  }

  public boolean canUserEnableProject() {
    return hasPermission(0);
  }
}
