/*
 * Creates two structures of alice's, adds issues to them and reads the host's activity stream as
 * JSON. The provider's structure filter lists structures as option values keyed by an id;
 * optionKey finds the key shown with the structure's name. That key then narrows the stream to
 * this structure's entries, and, combined with the synchronizer filter, shows which values keep or
 * drop them. bob, without view access, gets neither the option nor any entry naming the structure.
 */
package com.almworks.jira.structure.streams;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import static host.RunningHost.*;
import static org.junit.Assert.*;

/** A structure change shows in the host's activity stream of a user who may view the structure, and only there. */
public class StructureActivityProviderTest {
  private static final String PATH = "/plugins/servlet/streams?maxResults=50";
  /**
   * The query parameter name under which this provider's stream filters are passed.
   */
  private static final String PROVIDER = "com.almworks.jira.structure:structure-streams";

  @Test
  public void changeShowsWithStructureOptionToViewersOnly() throws Exception {
    long id = createStructure("alice");
    long other = createStructure("alice");
    addIssues("alice", id, "WEB-1", ">WEB-2");
    // The change in the second structure puts entries in the unfiltered feed that the structure
    // filter must leave out.
    addIssues("alice", other, "WEB-3");
    // A one-element array lets the lambda below store the name, since a lambda can only capture
    // effectively final locals.
    String[] name = new String[1];
    // Runs as alice, so the structure is found among the ones she may view; its name builds the
    // expected entry title.
    asUser("alice", () -> name[0] = component(AOBasedStructureManager.class).getAllStructures(PermissionLevel.VIEW).stream()
      .filter(s -> s.getId() == id).findFirst().orElseThrow().getName());
    String title = "Item added in structure " + name[0];

    JsonNode feed = feed(PATH, "alice");
    String option = optionKey(feed, name[0]);
    assertNotNull(feed.toString(), option);
    assertTrue(feed.toString(), feed.toString().contains("\"author\":\"Alice Archer\",\"type\":\"item\",\"verb\":\"add\",\"title\":\"" + title));

    JsonNode filtered = feed(PATH + "&" + PROVIDER + "=" + URLEncoder.encode("structure IS " + option, StandardCharsets.UTF_8), "alice");
    assertTrue(filtered.toString(), filtered.path("entries").size() > 0);
    for (JsonNode entry : filtered.path("entries")) assertEquals(filtered.toString(), title, entry.path("title").asText());
    // the changes were made by no synchronizer: "-2" (none) keeps them, "-1" (any) drops them
    String structure = PATH + "&" + PROVIDER + "=" + URLEncoder.encode("structure IS " + option, StandardCharsets.UTF_8) + "&" + PROVIDER + "=";
    assertEquals(filtered.path("entries").size(), feed(structure + URLEncoder.encode("synchronizer IS 0:-2", StandardCharsets.UTF_8), "alice").path("entries").size());
    assertEquals(0, feed(structure + URLEncoder.encode("synchronizer IS 1:-1", StandardCharsets.UTF_8), "alice").path("entries").size());

    JsonNode bobs = feed(PATH, "bob");
    assertNull(optionKey(bobs, name[0]));
    assertFalse(bobs.toString(), bobs.toString().contains(name[0]));
  }

  private static JsonNode feed(String path, String user) throws Exception {
    return new ObjectMapper().readTree(get(path, user).body());
  }

  /** The key of the structure option value that shows the name. */
  private static String optionKey(JsonNode feed, String name) {
    // Only the first provider's filters are searched, and only the one keyed structure among them.
    for (JsonNode filter : feed.path("providers").get(0).path("filters")) {
      if (!"structure".equals(filter.path("key").asText())) continue;
      for (Iterator<Map.Entry<String, JsonNode>> it = filter.path("values").getFields(); it.hasNext(); ) {
        Map.Entry<String, JsonNode> value = it.next();
        if (name.equals(value.getValue().asText())) return value.getKey();
      }
    }
    return null;
  }
}
