package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Verifies the signature of a licence issued by the vendor against the vendor's certificate. This
 * build carries no vendor certificate, so no vendor licence verifies: such licences are refused.
 */
public class CertificateManager {
  /**
   * @return the data of the licence if its signature verifies for the product, else null
   */
  @Nullable
  public LicenseData verify(@NotNull String licenseText, int productId) {
    return null;
  }
}
