/*
 * Immutable terms of one license, built once through the constructor and read through getters. The
 * has/is methods turn sentinel values into flags: a non-positive user limit means unlimited, an
 * empty server list means not locked, and a non-positive time means no such date. DISABLED is the
 * shared instance with type and source NONE and every limit and date at 0.
 */
package com.almworks.jira.structure.api.extension.license;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

/**
 * The terms of a license, as read from it. A time of 0 means the license has no such date.
 */
public final class LicenseData {
  /** No usable license. */
  public static final LicenseData DISABLED = new LicenseData(LicenseType.NONE, LicenseSource.NONE, null, null, 0,
    null, 0, 0, false);

  @NotNull
  private final LicenseType myLicenseType;
  @NotNull
  private final LicenseSource myLicenseSource;
  private final String myLicensee;
  private final String mySerial;
  private final int myMaximumNumberOfUsers;
  @NotNull
  private final List<String> myLicensedServers;
  private final long myExpirationTimestamp;
  private final long myMaintenanceExpirationDate;
  private final boolean myMarketplaceLicense;

  /**
   * @param maximumNumberOfUsers the user limit; 0 or less for no limit
   * @param licensedServers the server ids the license is locked to; empty if not locked
   */
  public LicenseData(@NotNull LicenseType licenseType, @NotNull LicenseSource licenseSource, @Nullable String licensee,
    @Nullable String serial, int maximumNumberOfUsers, @Nullable Collection<String> licensedServers,
    long expirationTimestamp, long maintenanceExpirationDate, boolean marketplaceLicense)
  {
    myLicenseType = licenseType;
    myLicenseSource = licenseSource;
    myLicensee = licensee;
    mySerial = serial;
    myMaximumNumberOfUsers = maximumNumberOfUsers;
    // The caller's collection is copied into a new list and then wrapped as unmodifiable. Later
    // changes to that collection never reach this object, and getLicensedServers cannot be used to
    // alter it. A null collection becomes the empty list, so isServerLocked then returns false.
    myLicensedServers = licensedServers == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(licensedServers));
    myExpirationTimestamp = expirationTimestamp;
    myMaintenanceExpirationDate = maintenanceExpirationDate;
    myMarketplaceLicense = marketplaceLicense;
  }

  @NotNull
  public LicenseType getLicenseType() {
    return myLicenseType;
  }

  @NotNull
  public LicenseSource getLicenseSource() {
    return myLicenseSource;
  }

  public String getLicensee() {
    return myLicensee;
  }

  public String getSerial() {
    return mySerial;
  }

  public boolean isUnlimitedNumberOfUsers() {
    // Every value at or below 0 counts as unlimited, for example 0 or -1. getMaximumNumberOfUsers
    // still returns the raw number, so check this method first.
    return myMaximumNumberOfUsers <= 0;
  }

  public int getMaximumNumberOfUsers() {
    return myMaximumNumberOfUsers;
  }

  public boolean isServerLocked() {
    return !myLicensedServers.isEmpty();
  }

  @NotNull
  public Collection<String> getLicensedServers() {
    return myLicensedServers;
  }

  public boolean hasExpiration() {
    // Only a positive time counts as an expiration. The 0 in DISABLED, or a negative time, gives
    // false.
    return myExpirationTimestamp > 0;
  }

  public long getExpirationTimestamp() {
    return myExpirationTimestamp;
  }

  public boolean hasMaintenanceExpiration() {
    // The maintenance date follows the same rule: a value at or below 0 means no maintenance
    // expiration.
    return myMaintenanceExpirationDate > 0;
  }

  public long getMaintenanceExpirationDate() {
    return myMaintenanceExpirationDate;
  }

  public boolean isMarketplaceLicense() {
    return myMarketplaceLicense;
  }

  @Override
  public String toString() {
    // Type COMMERCIAL, source VENDOR and serial "S1" give "commercial/vendor:S1". When the serial
    // is null, the colon part is dropped and the result is "commercial/vendor".
    return myLicenseType.getKey() + "/" + myLicenseSource.getKey() + (mySerial == null ? "" : ":" + mySerial);
  }
}
