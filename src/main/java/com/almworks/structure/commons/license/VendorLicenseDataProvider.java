package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the licence issued by the vendor directly, rather than through the marketplace.
 */
public interface VendorLicenseDataProvider {
  /**
   * @return the verified vendor licence, or null if none is installed or it doesn't verify
   */
  @Nullable
  LicenseData getVendorLicense();
}
