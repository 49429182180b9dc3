/*
 * Backs the Structure administration page, which shows and changes which projects use Structure
 * and who holds each application permission. Read-only handlers (action, doView) only need an
 * administrator. Edit handlers first pass checkEditAccess, which fails with the "disabled" result
 * when checkStopped() is true. WebWork fills the private fields from request parameters through
 * the setters before a do-method runs. The two XSRF-checked set handlers write into the
 * StructureConfiguration, clear Structure caches on all nodes and redirect to VIEW, while the
 * per-permission getters build i18n keys or links from the permission key for the templates.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.Collection;
import java.util.List;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureAdmin extends StructureAdminActionSupport {
  // Raw request values set by WebWork. The permission field holds a key that getAppPermission
  // resolves, and the mode field is compared against "anyone".
  private String myProjectsList;
  private String myAllSome;
  private String myPermission;
  private String myPermissionMode;
  private String myPermissionSubjects;

  // VIEW is the redirect target of every edit handler. The other two constants are result names
  // returned by the edit handlers.
  public static final String VIEW = "/secure/admin/StructureAdmin!view.jspa";
  public static final String SELECT_PROJECTS = "selectProjects";
  public static final String EDIT_PERMISSION = "editPermission";

  public StructureAdmin(StructureLicenseManager licenseManager, StructurePluginHelper helper) {
    super(licenseManager, helper);
  }

  public boolean isConfigAllowed() {
    return true;
  }

  /**
   * All projects available in JIRA
   * @return list of all projects available in JIRA
   */
  public List<Project> getAllProjects() {
    return myHelper.getProjectManager().getProjectObjects();
  }

  public Collection<StructureAppPermission> getAppPermissions() {
    return CoreAppPermissions.ALL;
  }

  @HtmlSafe
  public String getSectionTitle(StructureAppPermission permission) {
    // Each label getter puts the permission key into a fixed key pattern and looks it up with
    // getText. For example, key "x" gives "str.admin.config.permission.+x+.section-title".
    return getText(String.format("str.admin.config.permission.+%s+.section-title", permission.getKey()));
  }

  @HtmlSafe
  public String getSectionLabel(StructureAppPermission permission) {
    return getText(String.format("str.admin.config.permission.+%s+.section-label", permission.getKey()));
  }

  @HtmlSafe
  public String getEditSubtitle(StructureAppPermission permission) {
    return getText(String.format("str.admin.config.permission.+%s+.edit-subtitle", permission.getKey()));
  }

  @HtmlSafe
  public String getEditLabel(StructureAppPermission permission) {
    return getText(String.format("str.admin.config.permission.+%s+.edit-label", permission.getKey()));
  }

  @HtmlSafe
  public String getAnyoneLabel(StructureAppPermission permission) {
    return getText(String.format("str.admin.config.permission.+%s+.anyone", permission.getKey()));
  }

  @HtmlSafe
  public String getNobodyLabel(StructureAppPermission permission) {
    return getText(String.format("str.admin.config.permission.+%s+.nobody", permission.getKey()));
  }

  @HtmlSafe
  public String getEditLinkHref(StructureAppPermission permission) {
    // The link passes the permission key as the "permission" parameter, which setPermission stores
    // and getAppPermission resolves on the next request.
    return String.format("StructureAdmin!editAppPermission.jspa?permission=%s", permission.getKey());
  }

  @HtmlSafe
  public String getEditLinkText(StructureAppPermission permission) {
    return getText(String.format("str.admin.config.permission.+%s+.edit-link", permission.getKey()));
  }

  /*
    FIXME: should this logic leak into web layer?
   */
  public boolean hasPermissionNote(StructureAppPermission permission) {
    // True only for the synchronization permission, and only while checkStopped() and
    // isSyncEnabledOrInstalled() are both false. For every other permission it is false.
    return permission == CoreAppPermissions.SYNCHRONIZATION && !checkStopped() && !isSyncEnabledOrInstalled();
  }

  @HtmlSafe
  public String getPermissionNote(StructureAppPermission permission) {
    return getText(String.format("str.admin.config.permission.+%s+.note", permission.getKey()));
  }

  @HtmlSafe
  public String getSetPermissionHref(StructureAppPermission permission) {
    return String.format("StructureAdmin!setAppPermission.jspa?permission=%s", permission.getKey());
  }

  public StructureAppPermission getAppPermission() {
    // Resolves the stored request key; both edit handlers treat a null result as unknown and
    // redirect to VIEW.
    return CoreAppPermissions.byKey(myPermission);
  }

  protected String action() throws ResultException {
    checkAdmin();
    return "success";
  }

  public String doView() throws ResultException {
    checkAdmin();
    return "success";
  }

  public String doEditProjects() throws ResultException {
    checkEditAccess();
    return SELECT_PROJECTS;
  }

  @RequiresXsrfCheck
  public String doSetProjects() throws ResultException {
    checkEditAccess();
    // Both parameters must be present, or nothing is saved and the request just redirects. Any
    // value other than "all" (in any case) disables all-projects mode, and the list string is
    // stored as given.
    if (myAllSome != null && myProjectsList != null) {
      boolean all = "all".equalsIgnoreCase(myAllSome);
      StructureConfiguration configuration = getConfiguration();
      configuration.setEnabledForAllProjects(all);
      configuration.setPickedProjectIds(myProjectsList);
      // Clearing happens after both settings are saved, so no node keeps data cached under the old
      // project scope.
      myCacheHelper.clearAllStructureCachesOnAllNodes();
      return getRedirect(VIEW);
    }
    return getRedirect(VIEW);
  }

  public String doEditAppPermission() throws ResultException {
    checkEditAccess();
    // An unknown or missing permission key sends the user back to the main page instead of showing
    // an edit form.
    if (getAppPermission() == null)
      return getRedirect(VIEW);
    return EDIT_PERMISSION;
  }

  @RequiresXsrfCheck
  public String doSetAppPermission() throws ResultException {
    checkEditAccess();
    StructureAppPermission permission = getAppPermission();
    if (permission == null)
      return getRedirect(VIEW);
    // Mode and subjects must both be sent. "anyone" (in any case) allows the permission to
    // everyone and any other mode stores false; the encoded subjects string is stored either way.
    if (myPermissionMode != null && myPermissionSubjects != null) {
      StructureConfiguration configuration = getConfiguration();
      configuration.setAllowedForAnyone(permission, "anyone".equalsIgnoreCase(myPermissionMode));
      configuration.setPermissionSubjectsEncoded(permission, myPermissionSubjects);
      myCacheHelper.clearAllStructureCachesOnAllNodes();
      return getRedirect(VIEW);
    }
    return getRedirect(VIEW);
  }

  public void setProjectsList(String projectsList) {
    myProjectsList = projectsList;
  }

  public void setAllSome(String allSome) {
    myAllSome = allSome;
  }

  public String getAllSome() {
    return myAllSome;
  }

  public String getProjectsList() {
    return myProjectsList;
  }

  public void setPermission(String permission) {
    myPermission = permission;
  }

  public void setPermissionMode(String permissionMode) {
    myPermissionMode = permissionMode;
  }

  public void setPermissionSubjects(String permissionSubjects) {
    myPermissionSubjects = permissionSubjects;
  }

  public List<Group> getAvailableGroups() {
    return myHelper.getAvailableGroupsForCurrentUser();
  }

  public List<ProjectRole> getAvailableProjectRoles() {
    return myHelper.getAvailableRoles();
  }

  public String getCancelUrl() {
    // Uses the return URL only when Util turns it into an absolute URL; otherwise it falls back to
    // the relative main admin page.
    String returnUrl = Util.getAbsoluteUrlOrNull(getReturnUrl());
    return returnUrl != null ? returnUrl : "StructureAdmin!view.jspa";
  }

  private void checkEditAccess() throws ResultException {
    // The stopped state is checked before admin rights, so a stopped app answers "disabled" even
    // to administrators.
    if (checkStopped())
      throw new ResultException("disabled");
    checkAdmin();
  }
}
