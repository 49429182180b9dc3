/*
 * Every public method delegates to one inner VendorLicenseManager. That object caches one
 * validation outcome as a set of fields and recomputes all of them together, under its own lock,
 * once the cached outcome is older than the validation period. Each of its getters first calls
 * validated(), so the first call after the period pays for reading the marketplace licence and for
 * reading and verifying the stored vendor text. A valid marketplace licence wins outright.
 * Otherwise the stored vendor text is verified and, if the licence is server-locked, checked
 * against this host's server id; any reason for refusing it is logged and kept for display.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseSource;
import com.almworks.jira.structure.api.extension.license.LicenseType;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.fugue.Option;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * The licence of an app comes from the host's licence service (the marketplace licence) or, failing
 * that, from a vendor licence stored in the application property named by the licence key and
 * verified by the {@link CertificateManager}. With neither, the app is unlicensed. The outcome is
 * checked again at most a minute after it was last checked.
 */
public class LicenseManagerImpl implements StructureLicenseManager, VendorLicenseDataProvider {
  private static final Logger logger = LoggerFactory.getLogger(LicenseManagerImpl.class);
  /**
   * Compared against differences of nanoTime, which, unlike the wall clock, does not jump when the
   * system time is changed.
   */
  private static final long VALIDATION_PERIOD_NANOS = TimeUnit.SECONDS.toNanos(60);

  private final ApplicationProperties myApplicationProperties;
  private final JiraLicenseManager myJiraLicenseManager;
  private final CertificateManager myCertificateManager;
  private final PluginLicenseManager myPluginLicenseManager;
  private final LicenseTimeEnv myTimeEnv;
  private final int myProductId;
  private final String myLicenseKey;
  private final VendorLicenseManager myVendorManager;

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
    Plugin plugin = pluginAccessor.getPlugin(pluginKey);
    // The build date comes from the plugin descriptor's parameters; it is null when the plugin is
    // not found or declares no build date.
    myVendorManager = new VendorLicenseManager(plugin == null ? null : plugin.getPluginInformation().getParameters().get("build.date"));
  }

  /**
   * The outcome of the last validation and when it was made; validated again when asked more than the
   * validation period later.
   */
  private class VendorLicenseManager implements StructureLicenseManager, VendorLicenseDataProvider {
    private final String myReleaseDate;
    private long myLastValidationTimeNano;
    private long myLastValidationTimeMillis;
    /**
     * Until the first validation, the app counts as unlicensed.
     */
    private LicenseData myEffectiveLicense = LicenseData.DISABLED;
    private boolean myEffectiveLicenseValid;
    private LicenseData myVendorLicense;
    private boolean myLicenseInstalled;
    private String myInstalledLicenseError;

    VendorLicenseManager(@Nullable String releaseDate) {
      myReleaseDate = releaseDate;
    }

    private synchronized VendorLicenseManager validated() {
      long now = myTimeEnv.nanoTime();
      // A zero millis time means no validation has happened yet, so the first call always
      // validates. Later, a call 30 seconds after the last validation returns the cached fields,
      // and a call 61 seconds after recomputes them. The nano subtraction stays correct across
      // nanoTime overflow.
      if (myLastValidationTimeMillis != 0 && now - myLastValidationTimeNano < VALIDATION_PERIOD_NANOS) return this;
      Option<PluginLicense> marketplace = myPluginLicenseManager.getLicense();
      if (marketplace.isDefined() && marketplace.get().isValid()) {
        // A valid marketplace licence is recorded as a commercial marketplace licence, and any
        // stored vendor licence is ignored.
        myEffectiveLicense = new LicenseData(LicenseType.COMMERCIAL, LicenseSource.MARKETPLACE, null, null, 0, null, 0, 0, true);
        myVendorLicense = null;
        myLicenseInstalled = true;
        myInstalledLicenseError = null;
      } else {
        // An invalid marketplace licence is remembered as an error, but a vendor licence may still
        // take effect. A later vendor error overwrites this message.
        String error = marketplace.isDefined() ? "the marketplace licence is not valid" : null;
        String vendorText = myApplicationProperties.getString(myLicenseKey);
        LicenseData vendor = null;
        if (StringUtils.isNotBlank(vendorText)) {
          // The stored text is trimmed before it is verified. Blank text skips verification and
          // leaves vendor null.
          vendor = myCertificateManager.verify(vendorText.trim(), myProductId);
          if (vendor == null) {
            error = "the vendor licence does not verify";
          } else if (vendor.isServerLocked() && !vendor.getLicensedServers().contains(myJiraLicenseManager.getServerId())) {
            error = "the vendor licence is for another server";
            vendor = null;
          }
        }
        // Logged on each revalidation that finds an error, so at most once per validation period
        // while the problem lasts.
        if (error != null) logger.warn("{}: {}", myLicenseKey, error);
        myEffectiveLicense = vendor != null ? vendor : LicenseData.DISABLED;
        myVendorLicense = vendor;
        // Installed means something was found, valid or not: a marketplace licence in any state,
        // or stored text that is not blank.
        myLicenseInstalled = marketplace.isDefined() || StringUtils.isNotBlank(vendorText);
        myInstalledLicenseError = error;
      }
      // An identity comparison: only the shared DISABLED instance counts as having no licence.
      myEffectiveLicenseValid = myEffectiveLicense != LicenseData.DISABLED;
      myLastValidationTimeNano = now;
      // Setting the wall time also marks that a validation has happened, which the check at the
      // top relies on.
      myLastValidationTimeMillis = myTimeEnv.currentTimeMillis();
      return this;
    }

    @NotNull
    @Override
    public synchronized LicenseData getEffectiveLicense() {
      return validated().myEffectiveLicense;
    }

    @Override
    public synchronized boolean isLicensed() {
      LicenseData license = getEffectiveLicense();
      // getEffectiveLicense revalidates before the flag is read, and the reentrant lock makes both
      // reads come from one outcome. A licence that expires at time T counts as not licensed from
      // T on.
      return myEffectiveLicenseValid && (!license.hasExpiration() || myTimeEnv.currentTimeMillis() < license.getExpirationTimestamp());
    }

    @Override
    public void checkWritable() throws StructureException {
      // Not synchronized itself; isLicensed takes the lock.
      if (!isLicensed()) {
        throw StructureErrors.GENERIC_ERROR.withMessage("the app is not licensed: changes are not allowed");
      }
    }

    @Override
    public synchronized boolean isLicenseInstalled() {
      return validated().myLicenseInstalled;
    }

    @Override
    public synchronized boolean hasAnyLicense() {
      return validated().myEffectiveLicenseValid;
    }

    @Nullable
    @Override
    public synchronized String getInstalledLicenseError() {
      return validated().myInstalledLicenseError;
    }

    @Nullable
    @Override
    public synchronized LicenseData getVendorLicense() {
      return validated().myVendorLicense;
    }
  }

  @NotNull
  @Override
  public LicenseData getEffectiveLicense() {
    // Each outer method forwards to the inner manager, which does the caching and locking.
    return myVendorManager.getEffectiveLicense();
  }

  @Override
  public boolean isLicensed() {
    return myVendorManager.isLicensed();
  }

  @Override
  public void checkWritable() throws StructureException {
    myVendorManager.checkWritable();
  }

  @Override
  public boolean isLicenseInstalled() {
    return myVendorManager.isLicenseInstalled();
  }

  @Override
  public boolean hasAnyLicense() {
    return myVendorManager.hasAnyLicense();
  }

  @Nullable
  @Override
  public String getInstalledLicenseError() {
    return myVendorManager.getInstalledLicenseError();
  }

  @Nullable
  @Override
  public LicenseData getVendorLicense() {
    return myVendorManager.getVendorLicense();
  }

  /**
   * @return the licence of a bundle of apps that includes this app; bundles are not known here
   */
  @NotNull
  public LicenseData getBundleLicense() {
    // Always DISABLED, whatever licences are installed.
    return LicenseData.DISABLED;
  }
}
