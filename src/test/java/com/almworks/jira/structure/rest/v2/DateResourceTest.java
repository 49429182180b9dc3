/*
 * Checks the date validate endpoint: the day/month-name/two-digit-year form is accepted and comes
 * back with its ISO date, while an ISO string is reported as invalid.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import java.net.http.HttpResponse;

import static host.RunningHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DateResourceTest {
  @Test
  public void validatesDatePickerDates() {
    HttpResponse<String> ok = get("/rest/structure/2.0/date/validate?date=31/Jan/24", "admin");
    assertEquals(200, ok.statusCode());
    assertTrue(ok.body(), ok.body().contains("\"isValid\":true") && ok.body().contains("2024-01-31"));
    HttpResponse<String> bad = get("/rest/structure/2.0/date/validate?date=2024-01-31", "admin");
    // Only the flag in the body is checked for the invalid date; its status code is not asserted.
    assertTrue(bad.body(), bad.body().contains("\"isValid\":false"));
  }
}
