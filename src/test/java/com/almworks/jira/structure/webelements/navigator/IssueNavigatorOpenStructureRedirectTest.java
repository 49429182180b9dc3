/*
 * Requests the open-in-structure servlet with a saved-filter id or a temporary search, and checks
 * where its 302 redirect points on the structure board.
 */
package com.almworks.jira.structure.webelements.navigator;

import host.RunningHost;
import org.junit.Test;

import java.net.http.HttpResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IssueNavigatorOpenStructureRedirectTest {
  /**
   * The servlet is addressed by its module key; the next path segment is a filter id or "temp".
   */
  private static final String PATH = "/sr/com.almworks.jira.structure:srv-open-in-structure/";

  /** "Open in structure" from the issue navigator: a saved filter by its id, else the query, else the plain board. */
  @Test
  public void redirectsToBoardWithFilterOrQuery() {
    // A filter id is used in place of jqlQuery; a blank query gives q=*, and no query gives no q
    // at all.
    assertEquals("/secure/StructureBoard.jspa?q=filter:10000", location(PATH + "10000/SearchRequest-10000.xml?jqlQuery=x"));
    assertEquals("/secure/StructureBoard.jspa?q=jql%3Aproject+%3D+WEB", location(PATH + "temp/SearchRequest.xml?jqlQuery=project+%3D+WEB"));
    assertEquals("/secure/StructureBoard.jspa?q=*", location(PATH + "temp/SearchRequest.xml?jqlQuery=+"));
    assertEquals("/secure/StructureBoard.jspa", location(PATH + "temp/SearchRequest.xml"));
  }

  private static String location(String path) {
    HttpResponse<String> r = RunningHost.get(path, "admin");
    assertEquals(path, 302, r.statusCode());
    String location = r.headers().firstValue("Location").orElse("");
    assertTrue(location, location.contains("/jira/secure/"));
    return location.substring(location.indexOf("/jira/") + 5);
  }
}
