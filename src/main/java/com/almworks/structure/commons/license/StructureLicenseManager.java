package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The app's licence state.
 */
public interface StructureLicenseManager {
  /**
   * @return the licence in force, or {@link LicenseData#DISABLED} if there is none
   */
  @NotNull
  LicenseData getEffectiveLicense();

  /**
   * @return whether a licence is in force and has not expired
   */
  boolean isLicensed();

  /**
   * @throws StructureException unless {@link #isLicensed()}: without a licence, data may be read but not changed
   */
  void checkWritable() throws StructureException;

  /**
   * @return whether a licence has been installed for the app, valid or not
   */
  boolean isLicenseInstalled();

  /**
   * @return whether any licence, expired or not, is in force
   */
  boolean hasAnyLicense();

  /**
   * @return why the installed licence is not in force, or null
   */
  @Nullable
  String getInstalledLicenseError();
}
