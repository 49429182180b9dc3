/*
 * Checks the perspective endpoints. Saving over REST fails on this unlicensed host, so the second
 * test stores a perspective directly through PerspectiveIO and then reads it anonymously and mails
 * it. Mailing it to bob grants him view access to the structure it points at, which
 * StructureManager confirms before and after.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.perspective.PerspectiveIO;
import com.atlassian.jira.user.util.UserManager;
import org.junit.Test;

import java.net.http.HttpResponse;

import static host.RunningHost.component;
import static host.RunningHost.createStructure;
import static host.RunningHost.get;
import static host.RunningHost.request;
import static org.junit.Assert.*;

public class PerspectiveResourceTest {
  private static final String PERSPECTIVE = "/rest/structure/2.0/perspective";

  @Test
  public void savingIsRefusedWithoutLicence() {
    // The spec's content does not matter here; the refusal comes as a 500 whose body names the
    // licence.
    HttpResponse<String> r = request("POST", PERSPECTIVE, "alice", "{\"spec\":{\"primary\":{}}}");
    assertEquals(500, r.statusCode());
    assertTrue(r.body(), r.body().contains("not licensed"));
  }

  // Behind the licence check: the perspective is stored the way the refused save stores it.
  @Test
  public void sharedPerspectiveIsReadAndMailedWithViewAccess() {
    long structure = createStructure("alice");
    String spec = "{\"primary\":{\"forestSpec\":{\"structureId\":" + structure + "}}}";
    // The current time is passed as the creation time; the returned id addresses the perspective
    // in the REST paths below.
    long id = component(PerspectiveIO.class).create(spec, System.currentTimeMillis()).getId();

    HttpResponse<String> read = get(PERSPECTIVE + "/" + id, null);
    assertEquals(read.body(), "{\"id\":" + id + ",\"spec\":" + spec + "}", read.body());
    // Adding 1000 gives an id that no perspective has in this run, used for the 404 cases here and
    // in the mail request.
    assertEquals(404, get(PERSPECTIVE + "/" + (id + 1000), null).statusCode());

    StructureManager structures = component(StructureManager.class);
    UserManager users = component(UserManager.class);
    assertFalse(structures.getStructurePermission(structure, users.getUserByKey("bob")).includes(PermissionLevel.VIEW));
    HttpResponse<String> sent = request("POST", PERSPECTIVE + "/email", "alice",
      "{\"perspectiveId\":" + id + ",\"recipients\":[\"bob\",\"nobody\"],\"message\":\"look\"}");
    assertEquals(sent.body(), 204, sent.statusCode());
    assertTrue(structures.getStructurePermission(structure, users.getUserByKey("bob")).includes(PermissionLevel.VIEW));
    assertEquals(404, request("POST", PERSPECTIVE + "/email", "alice", "{\"perspectiveId\":" + (id + 1000) + ",\"recipients\":[]}").statusCode());
  }
}
