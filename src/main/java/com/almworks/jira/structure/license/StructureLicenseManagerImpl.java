/*
 * Ties the shared license manager to this app by passing a fixed product id, a properties key for
 * the license, the plugin key and a key for the development start time. A new LicenseTimeEnv is
 * created for each instance. No behaviour is added beyond these constructor arguments.
 */
package com.almworks.jira.structure.license;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.structure.commons.license.CertificateManager;
import com.almworks.structure.commons.license.LicenseManagerImpl;
import com.almworks.structure.commons.license.LicenseTimeEnv;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

public class StructureLicenseManagerImpl extends LicenseManagerImpl {
  public static final int STRUCTURE_PRODUCT_ID = 111;
  public static final String STRUCTURE_LICENSE_KEY = "com.almworks.structure.license";
  /**
   * The key is derived from the license key, giving "com.almworks.structure.license.starttime".
   */
  public static final String STRUCTURE_DEV_START_TIME_KEY = STRUCTURE_LICENSE_KEY + ".starttime";

  public StructureLicenseManagerImpl(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager,
    CertificateManager certificateManager, PluginLicenseManager pluginLicenseManager,
    AppSupportStoreReader appSupportStore, PluginAccessor pluginAccessor, SyncToolsFactory syncToolsFactory)
  {
    super(applicationProperties, jiraLicenseManager, certificateManager, pluginLicenseManager, appSupportStore,
      pluginAccessor, new LicenseTimeEnv(), syncToolsFactory, STRUCTURE_PRODUCT_ID, STRUCTURE_LICENSE_KEY,
      "com.almworks.jira.structure", STRUCTURE_DEV_START_TIME_KEY);
  }
}
