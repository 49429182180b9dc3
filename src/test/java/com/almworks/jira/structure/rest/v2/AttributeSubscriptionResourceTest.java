/*
 * Subscribes to attribute values over the REST resource and checks a full first update followed by
 * a partial one. Two new issues share a fresh label, so a JQL forest spec selects just them. The
 * rows helper from RowValueResourceTest maps their issue ids to row ids. The version and signature
 * from the first answer are sent back, so the second answer holds only the value that changed.
 */
package com.almworks.jira.structure.rest.v2;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import java.util.Map;
import java.util.UUID;

import static com.almworks.jira.structure.rest.v2.RowValueResourceTest.*;
import static host.RunningHost.*;
import static org.junit.Assert.*;

public class AttributeSubscriptionResourceTest {
  private static final String PATH = "/rest/structure/2.0/attribute/subscription";

  private static JsonNode read(String body) throws Exception {
    return new ObjectMapper().readTree(body);
  }

  @Test
  public void sendsValuesThenTheirChanges() throws Exception {
    // Each run gets its own label, so issues created by earlier runs are not in the forest.
    String label = "s" + UUID.randomUUID().toString().replace("-", "");
    long first = createIssue(null, "summary", "one", "labels", label);
    long second = createIssue(null, "summary", "two", "labels", label);
    String spec = jql("labels = " + label);
    Map<String, Long> rows = rows(spec, "admin");
    long row1 = rows.get(String.valueOf(first));
    long row2 = rows.get(String.valueOf(second));
    // Row 99999999 is not in the forest and is reported under inaccessibleRows; valuesTimeout lets
    // the server wait up to 5000 ms for values.
    JsonNode created = read(request("POST", PATH + "?valuesUpdate=true&valuesTimeout=5000", "admin", "{\"forestSpec\":" + spec
      + ",\"rows\":[" + row1 + "," + row2 + ",99999999],\"attributes\":[{\"id\":\"summary\",\"format\":\"text\"}]}").body());
    JsonNode update = created.get("valuesUpdate");
    assertTrue(created.toString(), update.get("full").asBoolean());
    assertEquals("one", update.get("data").get(0).get("values").get(String.valueOf(row1)).asText());
    assertEquals("[99999999]", update.get("inaccessibleRows").toString());

    updateIssue(second, "summary", "three");
    String id = created.get("id").asText();
    JsonNode version = update.get("version");
    // With the earlier version sent back, the update is not full and holds only row2's new
    // summary.
    update = read(get(PATH + "/" + id + "?valuesUpdate=true&valuesTimeout=5000&signature=" + version.get("signature")
      + "&version=" + version.get("version"), "admin").body()).get("valuesUpdate");
    assertFalse(update.toString(), update.get("full").asBoolean());
    assertEquals("{\"" + row2 + "\":\"three\"}", update.get("data").get(0).get("values").toString());

    // To bob the subscription reads as if it did not exist; after DELETE, the same is true for
    // admin.
    assertTrue(get(PATH + "/" + id, "bob").body().contains("does not exist"));
    assertEquals(204, request("DELETE", PATH + "/" + id, "admin", null).statusCode());
    assertTrue(get(PATH + "/" + id, "admin").body().contains("does not exist"));
  }
}
