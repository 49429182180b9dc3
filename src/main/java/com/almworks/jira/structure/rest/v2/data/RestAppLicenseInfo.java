/*
 * Builds the JSON bean that the about box shows for an app's licence by copying fields from
 * LicenseData in withLicenseData.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import org.jetbrains.annotations.NotNull;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What the about box shows of an app's licence. Dates are in milliseconds; 0 when there is none.
 */
@XmlRootElement
public class RestAppLicenseInfo {
  @XmlElement public String licenseType;
  @XmlElement public String licensee;
  @XmlElement public String serial;
  @XmlElement public boolean unlimitedUsers;
  @XmlElement public int maximumUsers;
  @XmlElement public long expirationDate;
  @XmlElement public long maintenanceExpirationDate;
  @XmlElement public boolean marketplace;

  @NotNull
  public static RestAppLicenseInfo withLicenseData(@NotNull LicenseData data) {
    RestAppLicenseInfo r = new RestAppLicenseInfo();
    // The licence type is sent as its string form.
    r.licenseType = String.valueOf(data.getLicenseType());
    r.licensee = data.getLicensee();
    r.serial = data.getSerial();
    r.unlimitedUsers = data.isUnlimitedNumberOfUsers();
    r.maximumUsers = data.getMaximumNumberOfUsers();
    // A licence without an expiration gets 0 here, so clients must read 0 as none.
    r.expirationDate = data.hasExpiration() ? data.getExpirationTimestamp() : 0;
    // The same rule as above: 0 when there is no maintenance expiration.
    r.maintenanceExpirationDate = data.hasMaintenanceExpiration() ? data.getMaintenanceExpirationDate() : 0;
    r.marketplace = data.isMarketplaceLicense();
    return r;
  }
}
