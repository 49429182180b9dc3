/*
 * Integration tests of attribute values as users read them through the attribute service. They
 * cover how aggregate sensitivity modes hide values of issues a user cannot see, how aggregates
 * follow issue edits and forest changes, and how one attribute converts to text, HTML, duration
 * and order formats. The values helper reads the structure's latest forest and loads one spec for
 * every row, as the given user.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.StructureBean;
import com.atlassian.jira.issue.IssueManager;
import org.junit.Test;

import java.util.*;

import static host.RunningHost.*;
import static org.junit.Assert.assertEquals;

public class AttributeRulesTest {
  /**
   * The spec reads custom field 10000 as a number; the aggregate specs below wrap it as their
   * inner attribute.
   */
  public static final String SP = "{\"id\":\"customfield\",\"format\":\"number\",\"params\":{\"fieldId\":10000}}";

  /** Values of the attribute for all rows of the structure in forest order, as the user gets them; "ERR" for an error. */
  public static List<Object> values(String user, long structure, String attribute) {
    // The JSON is parsed into the REST form first, then converted to the AttributeSpec that the
    // service takes.
    AttributeSpec<?> spec = RestAttributeSpec.fromRest(StructureUtil.fromJson(attribute, RestAttributeSpec.class));
    List<Object> r = new ArrayList<>();
    asUser(user, () -> {
      try {
        Forest forest = component(ForestService.class).getForestSource(ForestSpec.structure(structure)).getLatest().getForest();
        RowValues values = component(StructureAttributeService.class).getAttributeValues(ForestSpec.structure(structure), false,
          forest.getRows(), Collections.singletonList(spec), null);
        for (int i = 0; i < forest.size(); i++) {
          LoadedValue<?> v = values.getLoadedValue(forest.getRow(i), spec);
          // Errors become the marker "ERR" and missing values stay null, so whole lists can be
          // compared as strings.
          r.add(v.getValue().isError() ? "ERR" : v.getValue().getValue());
        }
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    return r;
  }

  /**
   * The params text is inserted raw, so it must already be valid JSON object members.
   */
  public static String params(String id, String format, String params) {
    return "{\"id\":\"" + id + "\",\"format\":\"" + format + "\",\"params\":{" + params + "}}";
  }

  @Test
  public void aggregatesLeaveOutWhatTheUserCannotSeeWhenSensitive() {
    // carol may not browse OPS: the new issue is hidden from her
    long hidden = createIssue(null, "summary", "a hidden task", "customfield_10000", "4");
    StructureBean bean = new StructureBean();
    // A random name keeps the structure apart from any created by earlier runs.
    bean.setName("s-" + UUID.randomUUID());
    bean.setPermissions(Collections.singletonList(new PermissionRule.SetLevel(new PermissionSubject.JiraGroup("jira-users"), PermissionLevel.VIEW)));
    // The array carries the new id out of the lambda, which cannot assign a local variable.
    long[] s = new long[1];
    asUser("admin", () -> {
      try {
        s[0] = component(AOBasedStructureManager.class).createStructure(bean).getId();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // The rows marked ">" go below WEB-1, so row 0 aggregates over WEB-2, the hidden issue and
    // WEB-3.
    addIssues("admin", s[0], "WEB-1", ">WEB-2", ">" + component(IssueManager.class).getIssueObject(hidden).getKey(), ">WEB-3");
    String sum = params("sum", "number", "\"attribute\":" + SP);
    String min = params("min", "text", "\"attribute\":{\"id\":\"summary\",\"format\":\"text\"}");
    String path = "/rest/structure/2.0/attribute-sensitivity";
    try {
      // standard: numbers are not sensitive, text is
      assertEquals(17.0, values("carol", s[0], sum).get(0));
      assertEquals("Checkout redesign", values("carol", s[0], min).get(0));
      assertEquals("a hidden task", values("admin", s[0], min).get(0));
      assertEquals(204, request("PUT", path, "admin", "{\"sensitivityMode\":\"STRICT\"}").statusCode());
      // In strict mode carol's sum drops the hidden 4, giving 17 - 4 = 13, while admin still gets
      // 17.
      assertEquals(13.0, values("carol", s[0], sum).get(0));
      assertEquals(17.0, values("admin", s[0], sum).get(0));
      assertEquals(204, request("PUT", path, "admin", "{\"sensitivityMode\":\"PERMISSIVE\"}").statusCode());
      assertEquals("a hidden task", values("carol", s[0], min).get(0));
    } finally {
      // The default mode is restored even when an assert fails, so other tests are not affected by
      // the mode set here.
      request("PUT", path, "admin", "{\"sensitivityMode\":\"STANDARD\"}");
    }
  }

  @Test
  public void aggregatesFollowItemAndForestChanges() {
    long parent = createIssue(null, "summary", "parent", "customfield_10000", "1");
    long child = createIssue(null, "summary", "child", "customfield_10000", "2");
    long s = createStructure("admin");
    IssueManager issues = component(IssueManager.class);
    addIssues("admin", s, issues.getIssueObject(parent).getKey(), ">" + issues.getIssueObject(child).getKey());
    String sum = params("sum", "number", "\"attribute\":" + SP);
    String up = params("aggregation-parent", "number", "\"attribute\":" + SP);
    // The parent's sum is 1 + 2 = 3 and the leaf's sum is its own 2; aggregation-parent gives the
    // root null and gives the child its parent's 1.
    assertEquals("[3.0, 2.0]", values("admin", s, sum).toString());
    assertEquals("[null, 1.0]", values("admin", s, up).toString());
    updateIssue(child, "customfield_10000", "5");
    updateIssue(parent, "customfield_10000", "7");
    // After the edits the sum is 7 + 5 = 12 and the child sees its parent's new 7.
    assertEquals("[12.0, 5.0]", values("admin", s, sum).toString());
    assertEquals("[null, 7.0]", values("admin", s, up).toString());
    // a new row under the parent
    asUser("admin", () -> {
      try {
        ForestSource source = component(ForestService.class).getForestSource(ForestSpec.structure(s));
        // Issue 10001 is added under row 0, with 0 for both neighbouring rows.
        source.apply(new ForestAction.Add(new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10001)).build(),
          source.getLatest().getForest().getRow(0), 0, 0));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // The new row raises the parent's sum from 12 to 20, so issue 10001 adds 8.
    assertEquals(20.0, values("admin", s, sum).get(0));
  }

  @Test
  public void convertsValuesToTheRequestedFormat() {
    long id = createIssue(null, "summary", "a < b & c", "customfield_10000", "2.50");
    long s = createStructure("admin");
    addIssues("admin", s, "WEB-2", component(IssueManager.class).getIssueObject(id).getKey());
    // The text format drops the trailing zero of "2.50".
    assertEquals("[8, 2.5]", values("admin", s, params("customfield", "text", "\"fieldId\":10000")).toString());
    // The same time spent reads "1d" as text and 28800000 ms (8 hours) as a duration; the new
    // issue has no time spent, so it gives null.
    assertEquals("[1d, null]", values("admin", s, "{\"id\":\"timespent\",\"format\":\"text\"}").toString());
    assertEquals("[28800000, null]", values("admin", s, "{\"id\":\"timespent\",\"format\":\"duration\"}").toString());
    // The html format escapes both < and &.
    assertEquals("a &lt; b &amp; c", values("admin", s, "{\"id\":\"summary\",\"format\":\"html\"}").get(1));
    // The order format yields doubles, unlike the text format above.
    assertEquals("[8.0, 2.5]", values("admin", s, params("customfield", "order", "\"fieldId\":10000")).toString());
  }
}
