/*
 * Flattens license data into a bound bean. It holds the type and source as keys, the licensee,
 * serial, user limits and server locking, and the two expiration dates formatted for a locale.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.extension.license.LicenseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestLicense {
  @XmlElement public String type;
  @XmlElement public String licensee;
  @XmlElement public String serial;
  @XmlElement public boolean unlimitedUsers;
  @XmlElement public int maxUsers;
  @XmlElement public boolean serverLocked;
  @XmlElement public List<String> licensedServers;
  @XmlElement public RestExpiration licenseExpiration;
  @XmlElement public RestExpiration maintenanceExpiration;
  @XmlElement public boolean marketplaceLicense;
  @XmlElement public String source;

  public RestLicense() {
  }

  /**
   * Optional parts stay null when absent: licensedServers when the server collection is null or
   * empty, and each expiration when the license reports none. For example, a license with no
   * maintenance expiration yields a null maintenanceExpiration, not a zero timestamp.
   */
  public RestLicense(LicenseData ld, Locale locale) {
    type = ld.getLicenseType().getKey();
    licensee = ld.getLicensee();
    serial = ld.getSerial();
    unlimitedUsers = ld.isUnlimitedNumberOfUsers();
    maxUsers = ld.getMaximumNumberOfUsers();
    serverLocked = ld.isServerLocked();
    final Collection<String> licensedTo = ld.getLicensedServers();
    if (licensedTo != null && !licensedTo.isEmpty())
      licensedServers = new ArrayList<String>(licensedTo);
    if (ld.hasExpiration())
      licenseExpiration = new RestExpiration(ld.getExpirationTimestamp(), locale);
    if (ld.hasMaintenanceExpiration())
      maintenanceExpiration = new RestExpiration(ld.getMaintenanceExpirationDate(), locale);
    marketplaceLicense = ld.isMarketplaceLicense();
    source = ld.getLicenseSource().getKey();
  }
}
