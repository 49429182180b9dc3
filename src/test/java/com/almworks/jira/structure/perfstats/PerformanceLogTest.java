/*
 * Creates a structure owned by alice and reads its name while acting as her. It then forces the
 * scheduled performance-observer job and polls the log file in the host's log directory until the
 * name appears or about ten seconds have passed. The assertions check the indentation of the
 * written tree: two spaces for a provider section, four for a structure line with its owner, and
 * six for the structure's synchronizers.
 */
package com.almworks.jira.structure.perfstats;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.job.ScheduledJobManagerImpl;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.atlassian.jira.config.util.JiraHome;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static host.RunningHost.*;
import static org.junit.Assert.assertTrue;

/** The scheduled performance log holds the trees of the providers, a private structure of a user among them. */
public class PerformanceLogTest {
  @Test
  public void scheduledRunWritesEveryProvidersTree() throws Exception {
    long id = createStructure("alice");
    String[] name = new String[1];
    // The name is looked up among the structures that alice administers, as alice, so it matches
    // the label the log writes for her structure.
    asUser("alice", () -> name[0] = component(AOBasedStructureManager.class).getAllStructures(PermissionLevel.ADMIN).stream()
      .filter(s -> s.getId() == id).findFirst().orElseThrow().getName());
    File log = new File(component(JiraHome.class).getLogDirectory(), PerformanceObserversManager.LOG_FILE);
    // The job runs in the background, so the log is read in a loop afterwards instead of right
    // away.
    component(ScheduledJobManagerImpl.class).forceRun(PerformanceObserversManager.JOB_KEY);
    String text = "";
    // At most 100 tries of 100 ms each; a missing log file reads as empty text, so the loop keeps
    // waiting.
    for (int i = 0; i < 100 && !text.contains(name[0]); i++) {
      Thread.sleep(100);
      text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }
    // The whole log text is passed as the assertion message, so a failure shows what was actually
    // written.
    assertTrue(text, text.contains("\n  Structures\n") && text.contains("\n    structure(" + id + "," + name[0] + ") (owner:alice)\n      Synchronizers\n"));
    assertTrue(text, text.contains("\n  Attribute System\n") && text.contains("\n  Jira instance information\n"));
  }
}
