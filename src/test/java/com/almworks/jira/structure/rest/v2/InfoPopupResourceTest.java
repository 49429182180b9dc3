/*
 * Checks that the info popup lists apps to everyone but adds the licence block, here of type NONE,
 * only for a signed-in user.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import static host.RunningHost.get;
import static org.junit.Assert.*;

public class InfoPopupResourceTest {
  @Test
  public void showsAppsAndLicenceToUsersOnly() {
    String user = get("/rest/structure/2.0/info-popup", "carol").body();
    assertTrue(user, user.contains("\"structureLicenseInfo\":{\"licenseType\":\"NONE\""));
    // Positions in the body pin the listing order: gantt ahead of pages, and deliver ahead of the
    // testy key.
    assertTrue(user, user.indexOf("structure.gantt") < user.indexOf("structure.pages") && user.indexOf("structure.deliver") < user.indexOf("com.almworks.testy"));
    String anonymous = get("/rest/structure/2.0/info-popup", null).body();
    assertTrue(anonymous, anonymous.contains("structure.gantt") && !anonymous.contains("licenseType"));
  }
}
