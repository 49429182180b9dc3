/*
 * A servlet filter that runs before each request and adds the end-of-life web resource for Jira
 * administrators when a license is about to expire or its maintenance is about to end. It checks
 * the main effective license first and then the license of each core extension that reports
 * support info. It stops at the first match, so the resource is required at most once per request.
 * Users without the ADMINISTER global permission return at once, and no license is looked up for
 * them.
 */
package com.almworks.jira.structure.license;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.servlet.AbstractStructureServletFilter;
import com.almworks.structure.commons.license.LicenseUtil;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EndOfLifeDecorator extends AbstractStructureServletFilter {
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myHelper;
  private final ExtensionService myExtensionService;

  public EndOfLifeDecorator(StructureLicenseManager licenseManager, StructurePluginHelper helper,
    ExtensionService extensionService) {
    myLicenseManager = licenseManager;
    myHelper = helper;
    myExtensionService = extensionService;
  }

  /**
   * Returns true only after it has required the resource, so the caller knows it can stop
   * scanning. Either the license-expiry test or the maintenance-expiry test is enough to trigger
   * it.
   */
  private boolean includeEndOfLifeResource(LicenseData license, long now) {
    if (LicenseUtil.isExpiringSoon(license, now) || LicenseUtil.isMaintenanceExpiringSoon(license, now)) {
      myHelper.requireResource("com.almworks.jira.structure:end-of-life");
      return true;
    }
    return false;
  }

  @Override
  protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
    ApplicationUser user = myHelper.getUser();
    if (!myHelper.hasPermission(GlobalPermissionKey.ADMINISTER, user))
      return;

    // The time is taken once here so that the main license and every extension license are judged
    // against the same instant.
    long now = System.currentTimeMillis();

    /// 1st check - Structure license
    if (includeEndOfLifeResource(myLicenseManager.getEffectiveLicense(), now)) return;
    /// 2nd check - Structure extensions (bundles, etc.)
    Map<String, StructureCoreExtension> extensions = myExtensionService.getCoreExtensions();
    for (StructureCoreExtension e : extensions.values()) {
      AppSupportInfo appInfo = e.getAppSupportInfo();
      // An extension whose support info is null has no license to check and is skipped.
      if (appInfo != null && includeEndOfLifeResource(appInfo.getLicense(), now)) return;
    }
  }
}
