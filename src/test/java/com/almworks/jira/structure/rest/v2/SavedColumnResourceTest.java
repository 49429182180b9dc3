/*
 * Follows a personal saved column of alice's from creation, through edits and a move to the global
 * list, until deletion. Its numeric id comes from the composedId in the creation response and
 * addresses every later call. bob neither sees the column in his personal list nor may change it,
 * and an unknown move target or column source is refused.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static host.RunningHost.get;
import static host.RunningHost.request;
import static org.junit.Assert.*;

public class SavedColumnResourceTest {
  private static final String COLUMNS = "/rest/structure/2.0/saved-column/local";

  @Test
  public void personalColumnIsEditedMovedToGlobalAndDeleted() {
    // The random name makes the list lookups match only this run's column.
    String name = "c-" + UUID.randomUUID();
    HttpResponse<String> created = request("POST", COLUMNS + "/personal", "alice",
      "{\"name\":\"" + name + "\",\"type\":\"field\",\"parameters\":{\"field\":\"summary\"}}");
    assertEquals(created.body(), 200, created.statusCode());
    Matcher m = Pattern.compile("\"composedId\":\"local/(\\d+)\"").matcher(created.body());
    assertTrue(created.body(), m.find());
    String column = COLUMNS + "/" + m.group(1);
    assertTrue(get(COLUMNS + "/personal", "alice").body().contains(name));
    assertFalse(get(COLUMNS + "/personal", "bob").body().contains(name));

    // only the owner changes a personal column
    assertEquals(400, request("POST", column + "/edit", "bob", "{\"name\":\"taken\"}").statusCode());
    assertEquals(400, request("POST", column + "/move/global", "bob", null).statusCode());
    assertEquals(400, request("POST", column + "/delete", "bob", null).statusCode());
    // edit changes only the description given, and updateParameters swaps the field from summary
    // to status; both changes are checked in the global list below.
    assertEquals(204, request("POST", column + "/edit", "alice", "{\"description\":\"d1\"}").statusCode());
    assertEquals(204, request("POST", column + "/updateParameters", "alice", "{\"parameters\":{\"field\":\"status\"}}").statusCode());
    assertEquals(400, request("POST", column + "/move/bogus", "alice", null).statusCode());
    assertEquals(204, request("POST", column + "/move/global", "alice", null).statusCode());

    // The global list is read anonymously and shows the column with its new description and
    // parameters.
    String global = get(COLUMNS + "/global", null).body();
    assertTrue(global, global.contains("\"name\":\"" + name + "\",\"description\":\"d1\",\"type\":\"field\",\"params\":{\"field\":\"status\"}"));
    assertEquals(204, request("DELETE", column, "alice", null).statusCode());
    assertFalse(get("/rest/structure/2.0/saved-column/", "alice").body().contains(name));
    // nosuch stands in the place of local as an unknown source and is answered with 404.
    assertEquals(404, get("/rest/structure/2.0/saved-column/nosuch/global", "alice").statusCode());
  }
}
