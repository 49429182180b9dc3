/*
 * Calls the attribute-sensitivity REST resource over HTTP as admin and as alice. A valid PUT is
 * stored, invalid PUTs get 400 and leave the stored settings as they were, and a user other than
 * admin gets 403. The finally block puts back STANDARD mode even when an assertion fails. The
 * validate endpoint checks a single spec.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import static host.RunningHost.get;
import static host.RunningHost.request;
import static org.junit.Assert.*;

public class AttributeSensitivityResourceTest {
  private static final String PATH = "/rest/structure/2.0/attribute-sensitivity";

  @Test
  public void updatesSettingsOnlyWhenAllInputIsValid() {
    try {
      assertEquals(204, request("PUT", PATH, "admin", "{\"sensitivityMode\":\"STRICT\",\"nonSensitiveAttributeSpecs\":"
        + "[{\"id\":\"summary\",\"format\":\"text\"},{\"id\":\"key\",\"format\":\"text\"},{\"id\":\"summary\",\"format\":\"text\"}]}").statusCode());
      // The repeated summary spec is dropped, and the stored list comes back as key, then summary.
      String expected = "{\"sensitivityMode\":\"STRICT\",\"nonSensitiveAttributeSpecs\":[{\"id\":\"key\",\"format\":\"text\"},{\"id\":\"summary\",\"format\":\"text\"}]}";
      assertEquals(expected, get(PATH, "admin").body());
      // Both the unknown format and the mode LAX are refused, and the next GET shows that nothing
      // changed.
      assertEquals(400, request("PUT", PATH, "admin", "{\"sensitivityMode\":\"PERMISSIVE\",\"nonSensitiveAttributeSpecs\":[{\"id\":\"summary\",\"format\":\"nosuch\"}]}").statusCode());
      assertEquals(400, request("PUT", PATH, "admin", "{\"sensitivityMode\":\"LAX\"}").statusCode());
      assertEquals(expected, get(PATH, "admin").body());
      assertEquals(403, get(PATH, "alice").statusCode());
    } finally {
      request("PUT", PATH, "admin", "{\"sensitivityMode\":\"STANDARD\"}");
    }
  }

  @Test
  public void validatesOneSpec() {
    assertEquals(200, request("POST", PATH + "/validate", "admin", "{\"id\":\"summary\",\"format\":\"text\"}").statusCode());
    assertEquals(400, request("POST", PATH + "/validate", "admin", "{\"format\":\"text\"}").statusCode());
    // An empty body is refused, the same as a spec without an id.
    assertEquals(400, request("POST", PATH + "/validate", "admin", "").statusCode());
  }
}
