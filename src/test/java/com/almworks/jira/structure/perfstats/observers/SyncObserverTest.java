package com.almworks.jira.structure.perfstats.observers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.sync.AOBasedSyncAuditLog;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.almworks.jira.structure.sync.SyncInstanceData;
import host.RunningHost;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SyncObserverTest {
  /** The action groups that a synchronizer records reach the performance report with their actions; empty ones are not kept. */
  @Test
  public void reportsRecordedActionGroupsOfSynchronizer() throws Exception {
    String key = "com.almworks.jira.structure:sync-filter";
    long structure = RunningHost.createStructure("admin");
    AOBasedSyncManager manager = RunningHost.component(AOBasedSyncManager.class);
    long sync = manager.installSynchronizer(SyncInstanceData.createInstalled(0, structure, key, "admin", null, false)).instanceId;
    // an audit log of its own, written every 100 ms instead of every 30 s
    System.setProperty("structure.sync.audit.pendingRecordsWriteInterval", "100");
    AOBasedSyncAuditLog log = RunningHost.host().create(AOBasedSyncAuditLog.class);
    System.clearProperty("structure.sync.audit.pendingRecordsWriteInterval");
    log.start();
    try {
      log.recordActions(sync, key, structure, action("run", "first"), Arrays.asList(action("add", "WEB-1"), action("add", "WEB-2")));
      log.recordActions(sync, key, structure, action("run", "idle"), Collections.emptyList());
      SyncObserver observer = new SyncObserver(manager, log);
      List<String> groups = new ArrayList<>();
      // the log is written in the background, a record at a time: wait until both actions are in
      for (int i = 0; i < 50 && (groups.isEmpty() || !groups.get(0).endsWith("2 actions")); i++) {
        groups.clear();
        Thread.sleep(100);
        RunningHost.asUser("admin", () -> observer.getSyncEvents().getNodes().stream().filter(n -> n.getTitle().startsWith(sync + " ;"))
          .flatMap(n -> n.getNodes().stream()).map(NodeInfo::getTitle).forEach(groups::add));
      }
      assertEquals(1, groups.size());
      assertTrue(groups.get(0), groups.get(0).endsWith("{\"run\":\"first\"} ; 2 actions"));
      // the actions are found by the structure too
      assertEquals(2, log.getActions(sync, structure, Long.MIN_VALUE, Long.MAX_VALUE).get(0).getActions().size());
    } finally {
      manager.uninstallSynchronizer(sync);
    }
  }

  private static MapObject action(String name, String value) {
    return new MapObject(new JSONObject().put(name, value));
  }
}
