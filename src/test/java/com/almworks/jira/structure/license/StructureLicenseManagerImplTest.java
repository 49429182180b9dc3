/*
 * Checks licence state on a running host. A manager created with no licence key stored reports
 * nothing installed. One created after a key that does not verify was stored reports it installed
 * but not licensed, gives an error text, and refuses writes. state joins installed, licensed and
 * error text into one string, so each case is a single comparison. The stored key is cleared in
 * finally, so the property is left unset.
 */
package com.almworks.jira.structure.license;

import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.jira.config.properties.ApplicationProperties;
import host.RunningHost;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class StructureLicenseManagerImplTest {
  /** No licence, or a pasted one that does not verify: unlicensed, and changes are refused. */
  @Test
  public void refusesWithoutVerifiedLicence() {
    ApplicationProperties properties = RunningHost.component(ApplicationProperties.class);
    // Each case creates a fresh manager through the host, after the property has been set as that
    // case needs.
    assertEquals("none installed", "false false null", state(RunningHost.host().create(StructureLicenseManagerImpl.class)));
    properties.setString(StructureLicenseManagerImpl.STRUCTURE_LICENSE_KEY, "AAAB-not-a-signed-licence");
    try {
      StructureLicenseManagerImpl manager = RunningHost.host().create(StructureLicenseManagerImpl.class);
      assertEquals("unverified", "true false the vendor licence does not verify", state(manager));
      assertFalse(manager.hasAnyLicense());
      // Must throw StructureException; fail is reached only if it returns normally.
      manager.checkWritable();
      fail();
    } catch (StructureException expected) {
    } finally {
      // Setting null clears the stored key again.
      properties.setString(StructureLicenseManagerImpl.STRUCTURE_LICENSE_KEY, null);
    }
  }

  private static String state(StructureLicenseManagerImpl manager) {
    return manager.isLicenseInstalled() + " " + manager.isLicensed() + " " + manager.getInstalledLicenseError();
  }
}
