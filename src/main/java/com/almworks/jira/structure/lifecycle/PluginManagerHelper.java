/*
 * A servlet filter that requires the plugin-manager helper resource on a request when the main
 * effective license, or any core extension's license, comes from a VENDOR or BUNDLE source. Unlike
 * the end-of-life filter, it applies to every user and does no permission check. The resource is
 * required at most once per request.
 */
package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseSource;
import com.almworks.jira.structure.util.servlet.AbstractStructureServletFilter;
import com.almworks.structure.commons.license.StructureLicenseManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class PluginManagerHelper extends AbstractStructureServletFilter {
  private final StructurePluginHelper myHelper;
  private final StructureLicenseManager myLicenseManager;
  private final ExtensionService myExtensionService;

  public PluginManagerHelper(StructurePluginHelper helper, StructureLicenseManager licenseManager,
    ExtensionService extensionService)
  {
    myHelper = helper;
    myLicenseManager = licenseManager;
    myExtensionService = extensionService;
  }

  @Override
  protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
    boolean helperNeeded = isHelperNeeded(myLicenseManager.getEffectiveLicense());
    // Extensions are scanned only when the main license does not already need the helper.
    if (!helperNeeded) {
      // check if any of Structure extensions have vendor or bundled licenses too
      Map<String, StructureCoreExtension> extensions = myExtensionService.getCoreExtensions();
      for (StructureCoreExtension e : extensions.values()) {
        AppSupportInfo appInfo = e.getAppSupportInfo();
        // Extensions whose support info is null are skipped, and the scan stops at the first
        // license that needs the helper.
        if (appInfo != null && isHelperNeeded(appInfo.getLicense())) {
          helperNeeded = true;
          break;
        }
      }
    }
    if (helperNeeded)
      myHelper.requireResource("com.almworks.jira.structure:plugin-manager-helper-rc");
  }

  private boolean isHelperNeeded(@NotNull LicenseData licenseData) {
    LicenseSource source = licenseData.getLicenseSource();
    // Any other license source, including a null source, returns false.
    return source == LicenseSource.VENDOR || source == LicenseSource.BUNDLE;
  }
}
