/*
 * Creates a running process for alice through ProcessHandleManager, with message keys for its
 * name, progress and one button, then reads and cancels it over REST. Only the owner and admin see
 * its info, while bob's read and cancel answer 404. The status page refuses a cancel link without
 * a token, and offers a cancel link carrying atl_token.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.jira.user.util.UserManager;
import org.junit.Test;

import java.net.http.HttpResponse;

import static host.RunningHost.*;
import static org.junit.Assert.*;

public class ProcessResourceTest {
  @Test
  public void showsAndCancelsOwnProcessOnly() {
    ProcessHandle process = component(ProcessHandleManager.class).createNew(component(UserManager.class).getUserByName("alice"),
      new ProcessDisplayParameters.Builder().withProcessName("s.effector.process.name.default").addButton("/x", "s.effector.process.panel.button.open").build());
    process.setStatus(ProcessStatus.RUNNING);
    process.setProgress(new I18nText("s.effector.process.status.calculating"), 40);
    String path = "/rest/structure/2.0/process/" + process.getId();

    HttpResponse<String> info = get(path + "/info", "alice");
    assertEquals(200, info.statusCode());
    // The info holds text rendered from the keys set above, such as Effector for the name and 40%
    // done for the progress.
    assertTrue(info.body(), info.body().contains("\"name\":\"Effector\"") && info.body().contains("\"statusText\":\"Running\"")
      && info.body().contains("\"percentText\":\"40% done\"") && info.body().contains("\"caption\":\"Open\""));
    assertEquals(404, get(path + "/info", "bob").statusCode());
    assertEquals(404, request("POST", path + "/cancel", "bob", null).statusCode());
    assertEquals(200, get(path + "/info", "admin").statusCode());
    String page = "/secure/StructureProcessStatus.jspa?processId=" + process.getId();
    // Without a token the cancel is refused with a message about where the request came from, and
    // the process is not cancelled.
    assertTrue(get(page + "&cancel=true", "alice").body().contains("did not come from this site"));
    assertFalse(process.isCancelled());
    // (?s) lets .* cross line breaks, so the whole HTML page is searched for a cancel link with a
    // token.
    assertTrue(get(page, "alice").body().matches("(?s).*cancel=true&atl_token=\\w+\".*"));
    assertEquals(200, request("POST", path + "/cancel", "alice", null).statusCode());
    assertTrue(process.isCancelled());
  }
}
