package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseSource;
import com.almworks.jira.structure.api.extension.license.LicenseType;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.fugue.Option;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The licence of an app comes from the host's licence service (the marketplace licence) or, failing
 * that, from a vendor licence stored in the application property named by the licence key and
 * verified by the {@link CertificateManager}. With neither, the app is unlicensed. The outcome is
 * checked again at most a minute after it was last checked.
 */
public class LicenseManagerImpl implements StructureLicenseManager, VendorLicenseDataProvider {
  private static final Logger logger = LoggerFactory.getLogger(LicenseManagerImpl.class);
  private static final long VALIDATION_PERIOD_SECONDS = 60;

  private final ApplicationProperties myApplicationProperties;
  private final JiraLicenseManager myJiraLicenseManager;
  private final CertificateManager myCertificateManager;
  private final PluginLicenseManager myPluginLicenseManager;
  private final LicenseTimeEnv myTimeEnv;
  private final int myProductId;
  private final String myLicenseKey;
  private final Cache<Integer, Validation> myValidation;

  public LicenseManagerImpl(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager,
    CertificateManager certificateManager, PluginLicenseManager pluginLicenseManager, AppSupportStoreReader appSupportStore,
    PluginAccessor pluginAccessor, LicenseTimeEnv timeEnv, SyncToolsFactory syncToolsFactory, int productId,
    String licenseKey, String pluginKey, String devStartTimeKey)
  {
    myApplicationProperties = applicationProperties;
    myJiraLicenseManager = jiraLicenseManager;
    myCertificateManager = certificateManager;
    myPluginLicenseManager = pluginLicenseManager;
    myTimeEnv = timeEnv;
    myProductId = productId;
    myLicenseKey = licenseKey;
    myValidation = syncToolsFactory.getLocalCache(pluginKey + ".license",
      LocalCacheSettings.fromCommon(CommonCacheSettings.expireAfterWriteInSeconds(pluginKey + ".license.validation", VALIDATION_PERIOD_SECONDS)),
      id -> validate());
  }

  private static class Validation {
    final LicenseData myEffective;
    final LicenseData myVendor;
    final boolean myInstalled;
    final String myError;

    Validation(LicenseData effective, LicenseData vendor, boolean installed, String error) {
      myEffective = effective;
      myVendor = vendor;
      myInstalled = installed;
      myError = error;
    }
  }

  @NotNull
  private Validation validate() {
    Option<PluginLicense> marketplace = myPluginLicenseManager.getLicense();
    if (marketplace.isDefined() && marketplace.get().isValid()) {
      LicenseData data = new LicenseData(LicenseType.COMMERCIAL, LicenseSource.MARKETPLACE, null, null, 0, null, 0, 0, true);
      return new Validation(data, null, true, null);
    }
    String error = marketplace.isDefined() ? "the marketplace licence is not valid" : null;
    String vendorText = myApplicationProperties.getString(myLicenseKey);
    LicenseData vendor = null;
    if (StringUtils.isNotBlank(vendorText)) {
      vendor = myCertificateManager.verify(vendorText.trim(), myProductId);
      if (vendor == null) {
        error = "the vendor licence does not verify";
      } else if (vendor.isServerLocked() && !vendor.getLicensedServers().contains(myJiraLicenseManager.getServerId())) {
        error = "the vendor licence is for another server";
        vendor = null;
      }
    }
    boolean installed = marketplace.isDefined() || StringUtils.isNotBlank(vendorText);
    if (error != null) logger.warn("{}: {}", myLicenseKey, error);
    return new Validation(vendor != null ? vendor : LicenseData.DISABLED, vendor, installed, error);
  }

  @NotNull
  private Validation getValidation() {
    try {
      return myValidation.get(myProductId);
    } catch (Cache.LoadException e) {
      logger.error("cannot check the licence", e);
      return new Validation(LicenseData.DISABLED, null, false, String.valueOf(e.getCause()));
    }
  }

  @NotNull
  @Override
  public LicenseData getEffectiveLicense() {
    return getValidation().myEffective;
  }

  @Override
  public boolean isLicensed() {
    LicenseData license = getEffectiveLicense();
    return license != LicenseData.DISABLED
      && (!license.hasExpiration() || myTimeEnv.currentTimeMillis() < license.getExpirationTimestamp());
  }

  @Override
  public void checkWritable() throws StructureException {
    if (!isLicensed()) {
      throw StructureErrors.GENERIC_ERROR.withMessage("the app is not licensed: changes are not allowed");
    }
  }

  @Override
  public boolean isLicenseInstalled() {
    return getValidation().myInstalled;
  }

  @Override
  public boolean hasAnyLicense() {
    return getEffectiveLicense() != LicenseData.DISABLED;
  }

  @Nullable
  @Override
  public String getInstalledLicenseError() {
    return getValidation().myError;
  }

  @Nullable
  @Override
  public LicenseData getVendorLicense() {
    return getValidation().myVendor;
  }

  /**
   * @return the licence of a bundle of apps that includes this app; bundles are not known here
   */
  @NotNull
  public LicenseData getBundleLicense() {
    return LicenseData.DISABLED;
  }
}
