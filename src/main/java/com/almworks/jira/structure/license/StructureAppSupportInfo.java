/*
 * Reports support data for the core app through the AppSupportInfo contract. The license comes
 * from the license manager, the user count from the statistics service, and the version from a
 * utility. The product key is fixed.
 */
package com.almworks.jira.structure.license;

import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.statistics.StatisticsService;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.license.StructureLicenseManager;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureAppSupportInfo implements AppSupportInfo {
  private final StructureLicenseManager myLicenseManager;
  private final StatisticsService myStatisticsService;

  public StructureAppSupportInfo(StructureLicenseManager licenseManager, StatisticsService statisticsService) {
    myLicenseManager = licenseManager;
    myStatisticsService = statisticsService;
  }

  @NotNull
  @Override
  public LicenseData getLicense() {
    return myLicenseManager.getEffectiveLicense();
  }

  @Nullable
  @Override
  public Integer getUserCount() {
    long now = System.currentTimeMillis();
    // Counts unique users recorded under "activeUser" in the 30 days that end now, for example
    // from now minus 2,592,000,000 ms up to now.
    int count = myStatisticsService.getUniqueUserCount("activeUser", now - TimeUnit.DAYS.toMillis(30), now);
    // A count of zero or below is reported as null rather than 0; for example, 0 gives null and 42
    // gives 42.
    return count > 0 ? count : null;
  }

  @Nullable
  @Override
  public String getProductVersion() {
    return Util.getStructureVersion();
  }

  @NotNull
  @Override
  public String getProductKey() {
    return "com.almworks.jira.structure";
  }
}
