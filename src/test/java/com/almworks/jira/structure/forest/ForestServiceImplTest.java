package com.almworks.jira.structure.forest;

import org.junit.Test;

import static host.RunningHost.request;
import static org.junit.Assert.assertTrue;

public class ForestServiceImplTest {
  private static String poll(String user) {
    String spec = "{\"sQueryType\":\"jql\",\"sQuery\":\"key in (WEB-1, OPS-1)\"}";
    return request("POST", "/rest/structure/2.0/poll", user, "{\"forests\":[{\"spec\":" + spec + ",\"version\":{\"signature\":0,\"version\":0}}]}").body();
  }

  @Test
  public void forestOfUserHasNoRowsOfIssuesTheUserMayNotSee() {
    // carol may not browse OPS; she asks first, and the forest that all users share still holds OPS-1
    String carol = poll("carol");
    assertTrue(carol, carol.contains(":1:10000") && !carol.contains("10100"));
    String admin = poll("admin");
    assertTrue(admin, admin.contains(":1:10000") && admin.contains(":1:10100"));
  }
}
