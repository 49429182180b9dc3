/*
 * Integration test of user anonymization through the host's REST endpoint. It gives dave one
 * private and one shared structure and view, then checks that a non-admin is refused both the
 * preview and the run. It checks that the admin's preview lists private items as REMOVE and shared
 * items as TRANSFER, and that after a run with bob as the new owner the private data is gone and
 * the shared data belongs to bob.
 */
package com.almworks.jira.structure.anonymize;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.rest.v1.data.RestViewSpecification;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import org.junit.Test;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;

import static host.RunningHost.*;
import static org.junit.Assert.*;

/** The host's anonymization of a user (dave, whom no other test uses) runs the plug-in's handler modules. */
public class UserAnonymizationTest {
  /**
   * The GET on this path returns the preview; the POST adds newOwnerKey to run the anonymization.
   */
  private static final String PATH = "/rest/api/2/user/anonymization?userKey=dave";
  /**
   * The rule gives jira-users VIEW, which is what makes an item count as shared in the asserts
   * below.
   */
  private static final List<PermissionRule> SHARED = Collections.singletonList(
    new PermissionRule.SetLevel(new PermissionSubject.JiraGroup("jira-users"), PermissionLevel.VIEW));

  @Test
  public void privateDataIsDeletedAndSharedDataTransferred() throws Exception {
    AOBasedStructureManager structures = component(AOBasedStructureManager.class);
    StructureViewManager views = component(StructureViewManager.class);
    // Both structures are created by admin and then handed to dave, since ownership is changed
    // through admin's ADMIN access.
    long privateStructure = createStructure("admin");
    long sharedStructure = createStructure("admin");
    asUser("admin", () -> {
      try {
        // The private structure is archived as well, so the preview and deletion must also cover
        // archived structures.
        structures.getStructure(privateStructure, PermissionLevel.ADMIN).setOwner(user("dave")).setArchived(true).saveChanges();
        structures.getStructure(sharedStructure, PermissionLevel.ADMIN).setOwner(user("dave")).setPermissions(SHARED).saveChanges();
        // Fixed ids let the asserts find the views later; the empty permission list keeps the
        // first view private.
        views.restoreView(view(9_180_001L, "dave private view", Collections.emptyList()), new RestViewSpecification().toSpec());
        views.restoreView(view(9_180_002L, "dave shared view", SHARED), new RestViewSpecification().toSpec());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });

    assertEquals(403, get(PATH, "alice").statusCode());
    // The refused POST comes before the real run, so nothing has been anonymized when the admin
    // asks for the preview.
    assertEquals(403, request("POST", PATH + "&newOwnerKey=bob", "alice", null).statusCode());
    String preview = get(PATH, "admin").body();
    assertTrue(preview, preview.contains("\"REMOVE\"") && preview.contains("Private view dave private view"));
    assertTrue(preview, preview.contains("\"TRANSFER\"") && preview.contains("View dave shared view"));
    // Both structures must appear as board links in the preview.
    assertTrue(preview, preview.contains("StructureBoard.jspa?s=" + sharedStructure) && preview.contains("StructureBoard.jspa?s=" + privateStructure));

    HttpResponse<String> run = request("POST", PATH + "&newOwnerKey=bob", "admin", null);
    assertEquals(run.body(), 200, run.statusCode());
    assertTrue(run.body(), run.body().contains("\"errorMessages\":[]"));
    asUser("admin", () -> {
      try {
        // Under sudo the admin's access is not what decides the result, so false here means the
        // private structure no longer exists.
        assertFalse(StructureAuth.sudo(() -> structures.isAccessible(privateStructure, PermissionLevel.VIEW)));
        assertEquals("bob", structures.getStructure(sharedStructure, PermissionLevel.VIEW).getOwnerUserKey());
        assertFalse(views.isAccessible(9_180_001L, PermissionLevel.VIEW));
        assertEquals("bob", views.getView(9_180_002L, PermissionLevel.VIEW).getOwner().getKey());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  private static com.atlassian.jira.user.ApplicationUser user(String key) {
    return component(com.atlassian.jira.user.util.UserManager.class).getUserByKey(key);
  }

  /**
   * Every view built here is owned by dave; only the permissions tell the private view from the
   * shared one.
   */
  private static StructureViewBean view(long id, String name, List<PermissionRule> permissions) {
    StructureViewBean bean = new StructureViewBean();
    bean.setId(id);
    bean.setName(name);
    bean.setOwner(new PermissionSubject.JiraUser("dave"));
    bean.setPermissions(permissions);
    return bean;
  }
}
