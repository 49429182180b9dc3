/*
 * Polls a two-issue structure of bob's to learn its row ids. It then asks the mapping endpoint to
 * translate those rows, plus one unknown row, into each of two forests, and checks per forest
 * which rows keep their id and which become 0.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static host.RunningHost.request;
import static org.junit.Assert.*;

public class MappingResourceTest {
  @Test
  public void mapsRowsPerForest() {
    long s = PollResourceTest.structureWithIssues();
    // Each formula entry gives the row id first and the item id last; the two groups capture the
    // row ids of WEB-1 and of the WEB-2 nested under it.
    Matcher rows = Pattern.compile("\"formula\":\"(\\d+):0:10000,(\\d+):1:10001\"").matcher(request("POST", "/rest/structure/2.0/poll", "bob",
      "{\"forests\":[{\"spec\":{\"structureId\":" + s + "},\"version\":{\"signature\":0,\"version\":0}}]}").body());
    assertTrue(rows.find());
    String r = request("POST", "/rest/structure/2.0/mapping", "bob", "{\"forestSpecs\":[{\"structureId\":" + s + "},{\"sQueryType\":\"jql\",\"sQuery\":\"key = WEB-2\"}],"
      + "\"rows\":[" + rows.group(1) + "," + rows.group(2) + ",999999]}").body();
    // the query forest lacks the structure's rows; a row unknown to both maps to 0
    assertTrue(r, r.contains("\"mappedRows\":[" + rows.group(1) + "," + rows.group(2) + ",0]},{") && r.contains("\"mappedRows\":[0,0,0]"));
  }
}
