/*
 * Calls the dark-features REST resource. A random key under the structure.test prefix is stored,
 * is listed as stored, and is then removed by a hand-built DELETE. Keys outside the accepted set,
 * a blank body, a user other than admin and an anonymous caller are all refused.
 */
package com.almworks.jira.structure.rest.v2;

import com.atlassian.jira.config.properties.ApplicationProperties;
import org.junit.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import static host.RunningHost.component;
import static host.RunningHost.get;
import static host.RunningHost.request;
import static org.junit.Assert.*;

public class DarkFeaturesResourceTest {
  private static final String PATH = "/rest/structure/2.0/dark-features";

  @Test
  public void storesListsAndClearsFeatures() throws Exception {
    // A random key keeps runs from seeing each other's features.
    String key = "structure.test." + UUID.randomUUID();
    assertEquals(204, request("PUT", PATH, "admin", "{\"key\":\"" + key + "\",\"value\":\"42\"}").statusCode());
    assertTrue(get(PATH, "admin").body().contains("{\"key\":\"" + key + "\",\"value\":\"42\",\"stored\":true}"));
    // the answer is plain text: the system property that is in effect now
    HttpRequest delete = HttpRequest.newBuilder(URI.create(component(ApplicationProperties.class).getString("jira.baseurl") + PATH))
      .method("DELETE", HttpRequest.BodyPublishers.ofString(key)).header("Content-Type", "application/json").header("Accept", "text/plain")
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
    // The DELETE carries the key as its body and asks for plain text, with a basic-auth header for
    // admin and a URL built from the jira.baseurl property; a 204 answer is expected.
    assertEquals(204, HttpClient.newHttpClient().send(delete, HttpResponse.BodyHandlers.ofString()).statusCode());
    assertFalse(get(PATH, "admin").body().contains(key));
  }

  @Test
  public void refusesWrongKeysAndNonAdmins() {
    // Neither a host property nor the licence key may be set through this resource.
    assertEquals(400, request("PUT", PATH, "admin", "{\"key\":\"jira.title\",\"value\":\"x\"}").statusCode());
    assertEquals(400, request("PUT", PATH, "admin", "{\"key\":\"com.almworks.structure.license\",\"value\":\"x\"}").statusCode());
    assertEquals(400, request("POST", PATH, "admin", " ").statusCode());
    assertEquals(403, request("PUT", PATH, "alice", "{\"key\":\"structure.test.x\",\"value\":\"x\"}").statusCode());
    // A request without a user gets 401, while alice above gets 403.
    assertEquals(401, get(PATH, null).statusCode());
  }
}
