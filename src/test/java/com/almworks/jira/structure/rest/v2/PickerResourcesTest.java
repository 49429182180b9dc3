/*
 * Checks four picker endpoints under one REST root, each called as a given user or anonymously to
 * test what that caller may see. Label and project suggestions match the query text and bold the
 * matched letters. The author picker mixes users, groups and roles, with values prefixed author:,
 * group: or role:. The issue field picker lists fields and their options, filtered by project
 * visibility or by given ids.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import java.net.http.HttpResponse;

import static host.RunningHost.get;
import static host.RunningHost.request;
import static org.junit.Assert.*;

/** The label, author, project and issue field pickers. */
public class PickerResourcesTest {
  private static final String REST = "/rest/structure/2.0";

  @Test
  public void labelPickerSuggestsLabelsInUse() {
    assertEquals("[\"checkout\",\"cleanup\"]", get(REST + "/label-picker?query=c", "alice").body());
  }

  @Test
  public void authorPickerFindsUsersGroupsAndRoles() {
    String found = get(REST + "/author-picker?query=dev", "alice").body();
    // The query dev matches the developers group and role 10001 but no user, so no author: value
    // appears.
    assertTrue(found, found.contains("\"value\":\"group:jira-developers\"") && found.contains("\"value\":\"role:10001\"")
      && found.contains("<b>Dev</b>elopers") && !found.contains("author:"));
    String limited = get(REST + "/author-picker?noRoles=true&limit=1", "alice").body();
    // With noRoles, limit 1 and no query, roles are left out, admin is listed, and a More... entry
    // marks the cut.
    assertTrue(limited, limited.contains("More...") && !limited.contains("role:") && limited.contains("author:admin"));
    // anonymous users see no groups, users or roles without the user picker permission
    assertEquals("{\"groups\":[]}", get(REST + "/author-picker?query=a", null).body());
  }

  @Test
  public void authorPickerDescribesUsersAndRoles() {
    assertEquals(403, get(REST + "/author-picker/users?keys=alice", null).statusCode());
    String users = get(REST + "/author-picker/users?keys=dave,,ghost", "alice").body();
    // The key list holds an empty entry between the commas; an inactive user's display name gets
    // "(inactive)", and an unknown key comes back with the key as both name and display name.
    assertTrue(users, users.contains("\"displayName\":\"Dave Old (inactive)\"") && users.contains("\"name\":\"ghost\",\"displayName\":\"ghost\""));
    assertTrue(get(REST + "/author-picker/project-role/10001", "alice").body().contains("\"name\":\"Developers\""));
    // A project role can be looked up by id or by name; an unknown name answers 500.
    assertTrue(get(REST + "/author-picker/project-role/Users", "alice").body().contains("\"id\":10000"));
    assertEquals(500, get(REST + "/author-picker/project-role/Nobody", "alice").statusCode());
  }

  @Test
  public void projectPickerOffersVisibleProjectsUpToTheLimit() {
    String carol = get(REST + "/projects-picker", "carol").body();
    assertTrue(carol, carol.contains("Web Shop") && !carol.contains("Operations"));
    String limited = get(REST + "/projects-picker?query=o&maxResults=1", "admin").body();
    // Matched letters are bolded wherever they occur in the name and the key, and the summary
    // counts the matches beyond maxResults.
    assertTrue(limited, limited.contains("Showing 1 of 2") && limited.contains("<b>O</b>perati<b>o</b>ns (<b>O</b>PS)"));
    // With applyLimit=false, maxResults is ignored, so both projects are counted as shown.
    assertTrue(get(REST + "/projects-picker?maxResults=1&applyLimit=false", "admin").body().contains("Showing 2 of 2"));
  }

  @Test
  public void issueFieldPickerGivesFieldsAndTheirOptions() {
    String fields = get(REST + "/issue-field", null).body();
    assertTrue(fields, fields.startsWith("[{\"id\":\"versions\",\"name\":\"Affects Version/s\"},{\"id\":\"fixVersions\""));
    String priorities = get(REST + "/issue-field/options?fieldId=priority&query=high&limit=1", null).body();
    // The options come as one group with an empty label, and total reports 1 for the single match.
    assertEquals("{\"groups\":[{\"label\":\"\",\"options\":[{\"id\":\"1\",\"label\":\"Highest\"}],\"total\":1}]}", priorities);
    HttpResponse<String> byIds = request("POST", REST + "/issue-field/options", "bob", "{\"fieldId\":\"fixVersions\",\"fieldValues\":[\"10002\"]}");
    assertTrue(byIds.body(), byIds.body().contains("\"label\":\"OPS Q2\""));
    // versions only of the projects the user may browse
    String versions = get(REST + "/issue-field/options?fieldId=fixVersions", "carol").body();
    assertTrue(versions, versions.contains("\"label\":\"WEB 1.0\"") && !versions.contains("OPS"));
    // A blank field id or an empty value list is refused with 400.
    assertEquals(400, get(REST + "/issue-field/options?fieldId=%20", null).statusCode());
    assertEquals(400, request("POST", REST + "/issue-field/options", null, "{\"fieldId\":\"priority\",\"fieldValues\":[]}").statusCode());
  }
}
