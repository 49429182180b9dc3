/*
 * Creates a structure as admin that grants VIEW to a group, then checks that a user's level on it
 * follows group membership changes made through the REST API with no delay. The level is read
 * before, during and after membership. Because the first read leaves an answer cached, the later
 * reads pass only if a membership change stops that answer from being reused. A non-admin attempt
 * to add the member must get 403, and the finally block removes the membership again.
 */
package com.almworks.jira.structure.event.user;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.StructureBean;
import com.atlassian.jira.user.util.UserManager;
import org.junit.Test;

import java.util.Collections;
import java.util.UUID;

import static host.RunningHost.*;
import static org.junit.Assert.*;

public class UserRelatedEventBridgeTest {
  private static final String MEMBERS = "/rest/api/2/group/user?groupname=jira-developers";

  @Test
  public void groupMembershipChangesWhatTheUserSeesAtOnce() {
    AOBasedStructureManager manager = component(AOBasedStructureManager.class);
    StructureBean bean = new StructureBean();
    // A random name keeps structures from repeated runs apart.
    bean.setName("g-" + UUID.randomUUID());
    bean.setPermissions(Collections.singletonList(
      new PermissionRule.SetLevel(new PermissionSubject.JiraGroup("jira-developers"), PermissionLevel.VIEW)));
    // One-element array so the callback can hand the new id back.
    long[] id = new long[1];
    asUser("admin", () -> {
      try {
        id[0] = manager.createStructure(bean).getId();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // the level is asked for first, so that the answer for carol is cached
    assertEquals(PermissionLevel.NONE, carolsLevel(id[0]));
    // A user without admin rights is refused with 403 when adding a group member.
    assertEquals(403, request("POST", MEMBERS, "bob", "{\"name\":\"carol\"}").statusCode());
    try {
      assertEquals(201, request("POST", MEMBERS, "admin", "{\"name\":\"carol\"}").statusCode());
      assertEquals(PermissionLevel.VIEW, carolsLevel(id[0]));
    } finally {
      // Removing the membership in finally returns the user to no group, whatever failed above, so
      // the final NONE check and later tests start from that state.
      assertEquals(200, request("DELETE", MEMBERS + "&username=carol", "admin", null).statusCode());
    }
    assertEquals(PermissionLevel.NONE, carolsLevel(id[0]));
  }

  private static PermissionLevel carolsLevel(long structureId) {
    // Asks for the level of the named user directly, without running as that user.
    return component(AOBasedStructureManager.class).getStructurePermission(structureId, component(UserManager.class).getUserByName("carol"));
  }
}
