/*
 * Exercises the list, search and suggestions endpoints of the options picker, each given a JSON
 * spec naming an option type and its filters. It checks exact option lists for versions and a
 * select custom field, and highlighted search hits. It also checks that a bad spec, an unknown
 * source or a source the caller may not use answers 204 with no content.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import static host.RunningHost.get;
import static org.junit.Assert.*;

public class OptionsPickerResourceTest {
  /**
   * Builds the GET path for one endpoint; the spec is URL-encoded as UTF-8, and extra must already
   * be encoded query parameters beginning with an ampersand.
   */
  private static HttpResponse<String> picker(String endpoint, String spec, String extra, String user) {
    return get("/rest/structure/2.0/options-picker/" + endpoint + "?spec=" + URLEncoder.encode(spec, StandardCharsets.UTF_8) + extra, user);
  }

  @Test
  public void listsSearchesAndSuggestsOptions() {
    String versions = picker("list", "{\"type\":\"version\",\"projectId\":10000}", "", "alice").body();
    // Released 1.0 comes before unreleased 1.1, and each carries its group as a message key rather
    // than display text.
    assertEquals(versions, "[{\"value\":\"10000\",\"label\":\"1.0\",\"group\":\"s.w.options.group.versions.released\"},"
      + "{\"value\":\"10001\",\"label\":\"1.1\",\"group\":\"s.w.options.group.versions.unreleased\"}]", versions);
    // the options of a select custom field, in their order
    String severity = picker("list", "{\"type\":\"cf-option\",\"filters\":{\"customField\":10001}}", "", "alice").body();
    assertEquals(severity, "[{\"value\":\"10004\",\"label\":\"Minor\"},{\"value\":\"10005\",\"label\":\"Major\"},"
      + "{\"value\":\"10006\",\"label\":\"Critical\"}]", severity);
    // no agile app here, so no sprints; but the picker serves them
    assertEquals("[]", picker("list", "{\"type\":\"sprint\",\"projectId\":10000}", "", "alice").body());
    String statuses = picker("search", "{\"type\":\"status\"}", "&query=DO", "alice").body();
    assertTrue(statuses, statuses.contains("\"label\":\"To Do\",\"html\":\"To <b>Do</b>\"") && !statuses.contains("In Progress"));
    String users = picker("search", "{\"type\":\"user\"}", "&query=al", "admin").body();
    assertTrue(users, users.contains("\"value\":\"alice\"") && !users.contains("\"value\":\"bob\""));
    // an id asked for comes back even if no suggestion holds it
    String suggested = picker("suggestions", "{\"type\":\"user\"}", "&ids=%5B%22carol%22%5D", "admin").body();
    assertTrue(suggested, suggested.startsWith("[{\"value\":\"carol\""));
  }

  @Test
  public void answersNoContentForBadSpecsAndUnselectableSources() {
    // 204 comes for text that is not JSON, for an unknown type and for a custom field the site
    // offers no options for.
    assertEquals(204, picker("list", "not json", "", "admin").statusCode());
    assertEquals(204, picker("list", "{\"type\":\"unknown\"}", "", "admin").statusCode());
    assertEquals(204, picker("list", "{\"type\":\"cf-option\",\"filters\":{\"customField\":99}}", "", "admin").statusCode());
    // anonymous users may not pick users
    assertEquals(204, picker("list", "{\"type\":\"user\"}", "", null).statusCode());
    // carol browses only one project
    String projects = picker("list", "{\"type\":\"project\"}", "", "carol").body();
    assertTrue(projects, projects.contains("Web Shop") && !projects.contains("Operations"));
  }
}
