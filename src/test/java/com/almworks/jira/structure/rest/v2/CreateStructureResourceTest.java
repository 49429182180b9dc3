/*
 * Calls the create-structure helper endpoints as carol and bob and checks the raw bodies for id
 * strings. Sharing subjects come in groups, and their order is checked by the positions of a
 * private choice, a role and a group in the body. Project and version lists hold only what the
 * user can browse.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import java.net.http.HttpResponse;

import static host.RunningHost.get;
import static org.junit.Assert.*;

public class CreateStructureResourceTest {
  private static final String PATH = "/rest/structure/2.0/create-structure/";

  @Test
  public void findsSharingSubjectsInGroupOrder() {
    String all = get(PATH + "share-with?query=", "carol").body();
    assertTrue(all, all.indexOf("private.nobody") < all.indexOf("role.10001") && all.indexOf("role.10001") < all.indexOf("group.jira-users"));
    // the limit holds for each group; the private choice shows only when it matches
    String dev = get(PATH + "share-with?query=dev&maxResults=1", "carol").body();
    // With maxResults=1, both a role and a group still show up, and the private choice is missing
    // because it does not match "dev".
    assertTrue(dev, dev.contains("role.10001") && dev.contains("group.jira-developers") && !dev.contains("private.nobody"));
  }

  @Test
  public void offersOnlyBrowsableProjectsAndVersions() {
    String projects = get(PATH + "projects?query=", "carol").body();
    assertTrue(projects, projects.contains("project.10000") && !projects.contains("project.10001"));
    // The empty element in projectIds gives no error, and versions of OPS (10001), which carol
    // cannot browse, are left out.
    HttpResponse<String> versions = get(PATH + "versions?query=&projectIds=10000,,10001", "carol");
    assertEquals(200, versions.statusCode());
    assertTrue(versions.body(), versions.body().contains("version.10001") && !versions.body().contains("version.10002"));
    // bob can browse project 10001 and gets version.10002 from it.
    assertTrue(get(PATH + "versions?query=&projectIds=10001", "bob").body().contains("version.10002"));
  }
}
