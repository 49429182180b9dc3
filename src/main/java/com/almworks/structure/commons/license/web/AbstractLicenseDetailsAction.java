/*
 * A page action that, for administrators only, reads the effective licence once per execution and
 * exposes it, and facts derived from it, to the view through getters. Subclasses name the plugin,
 * whose descriptor supplies the release date, and may switch to a debug view. The licence getters
 * read the value stored by doExecute, so before it runs they see DISABLED. The error getter
 * instead asks the manager on every call.
 */
package com.almworks.structure.commons.license.web;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.structure.commons.license.LicenseUtil;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import webwork.action.ServletActionContext;

import java.text.DateFormat;

/**
 * The administrators' page about the app's licence.
 */
public abstract class AbstractLicenseDetailsAction extends JiraWebActionSupport {
  protected final StructureLicenseManager myLicenseManager;
  protected final JiraLicenseManager myJiraLicenseManager;
  protected final ApplicationProperties myApplicationProperties;
  /**
   * Null when the plugin key is not found; getReleaseDate checks for that.
   */
  protected final PluginInformation myPluginInfo;
  protected final DateFormat myDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
  /**
   * Starts as DISABLED so that the getters work before doExecute stores the real licence.
   */
  protected LicenseData myEffectiveLicense = LicenseData.DISABLED;

  protected AbstractLicenseDetailsAction(StructureLicenseManager licenseManager, JiraLicenseManager jiraLicenseManager,
    ApplicationProperties applicationProperties, PluginAccessor pluginAccessor)
  {
    myLicenseManager = licenseManager;
    myJiraLicenseManager = jiraLicenseManager;
    myApplicationProperties = applicationProperties;
    Plugin plugin = pluginAccessor.getPlugin(getPluginKey());
    myPluginInfo = plugin == null ? null : plugin.getPluginInformation();
  }

  protected abstract String getPluginKey();

  /**
   * @return the view of the debug report if it was asked for, else null
   */
  protected abstract String debug();

  @Override
  protected String doExecute() throws Exception {
    // The permission check comes before any licence work, so non-administrators get the
    // permission-violation view and see no licence data.
    if (!ComponentAccessor.getComponent(GlobalPermissionManager.class).hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser())) {
      return "permissionviolation";
    }
    myEffectiveLicense = myLicenseManager.getEffectiveLicense();
    // Called after the licence is stored, so a debug view can use it. A null return selects the
    // normal success view.
    String debug = debug();
    return debug != null ? debug : SUCCESS;
  }

  protected boolean getBoolean(String parameter) {
    // A parameter that is absent, or anything other than true in any letter case, gives false.
    return Boolean.parseBoolean(ServletActionContext.getRequest().getParameter(parameter));
  }

  public LicenseData getEffectiveLicense() {
    return myEffectiveLicense;
  }

  public boolean isEffectiveLicenseDisabled() {
    return myEffectiveLicense == LicenseData.DISABLED;
  }

  public boolean isLicenseExpiringSoon() {
    // Uses the licence read in doExecute, but the current time of each call.
    return LicenseUtil.isExpiringSoon(myEffectiveLicense, System.currentTimeMillis());
  }

  public String getInstalledLicenseError() {
    // Asks the manager on each call rather than using the stored licence, so the answer may come
    // from a newer validation.
    return myLicenseManager.getInstalledLicenseError();
  }

  /**
   * @return the build date of the app as its descriptor gives it, or null
   */
  public String getReleaseDate() {
    return myPluginInfo == null ? null : myPluginInfo.getParameters().get("build.date");
  }
}
