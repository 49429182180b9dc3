/*
 * Runs a filter synchronizer's resync and checks what it writes to the sync audit log. The
 * synchronizer is installed for a structure holding WEB-1, with a JQL covering WEB-1 and WEB-2,
 * and gets an audit log of its own. That log writes pending records on a short interval, so the
 * test polls it until a group with actions appears. The installed synchronizer is removed in a
 * finally block, whatever the outcome.
 */
package com.almworks.jira.structure.extension.sync.filter;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.sync.AOBasedSyncAuditLog;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.almworks.jira.structure.sync.SyncInstanceData;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.plugin.PluginAccessor;
import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static host.RunningHost.*;
import static org.junit.Assert.assertEquals;

public class FilterSynchronizerTest {
  /** A resync records one group with an "add" action for each issue it put into the structure. */
  @Test
  public void resyncRecordsItsActionsInAuditLog() throws Exception {
    String key = "com.almworks.jira.structure:sync-filter";
    long structure = createStructure("admin");
    addIssues("admin", structure, "WEB-1");
    AOBasedSyncManager manager = component(AOBasedSyncManager.class);
    // The synchronizer module serializes its parameters to bytes, which the install record stores
    // as Base64 text.
    byte[] params = ((StructureSynchronizer) component(PluginAccessor.class).getPluginModule(key).getModule())
      .storeParameters(Collections.singletonMap("jql", "key in (WEB-1, WEB-2)"));
    long sync = manager.installSynchronizer(SyncInstanceData.createInstalled(0, structure, key, "admin", Base64.encodeBase64String(params), false)).instanceId;
    // an audit log of its own, written every 100 ms instead of every 30 s
    System.setProperty("structure.sync.audit.pendingRecordsWriteInterval", "100");
    AOBasedSyncAuditLog log = host().create(AOBasedSyncAuditLog.class);
    System.clearProperty("structure.sync.audit.pendingRecordsWriteInterval");
    log.start();
    // Built by hand so that its audit records go to the log made above.
    FilterSynchronizer synchronizer = new FilterSynchronizer(component(StructurePluginHelper.class), component(SearchRequestService.class),
      component(SearchService.class), component(RowManager.class), component(PluginAccessor.class), log);
    try {
      asUser("admin", () -> {
        try {
          SyncInstance instance = manager.getInstalledSynchronizersForStructure(structure).get(0);
          synchronizer.resync(instance, component(ForestService.class).getForestSource(ForestSpec.structure(structure)));
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      List<SyncAuditLog.ActionGroup> groups = Collections.emptyList();
      // Polls every 100 ms, at most 50 times or about 5 seconds, until the first group has at
      // least one action; records reach the log only on its write timer.
      for (int i = 0; i < 50 && (groups.isEmpty() || groups.get(0).getActions().isEmpty()); i++) {
        Thread.sleep(100);
        groups = log.getActions(sync, 0, Long.MIN_VALUE, Long.MAX_VALUE);
      }
      assertEquals(1, groups.size());
      assertEquals("{\"run\":\"resync\"}", String.valueOf(groups.get(0).getDescription()));
      long web2 = component(IssueManager.class).getIssueObject("WEB-2").getId();
      List<MapObject> actions = groups.get(0).getActions();
      // WEB-1 is already in the structure, so adding WEB-2 is the only action.
      assertEquals(1, actions.size());
      assertEquals("add", actions.get(0).getObject().getString("action"));
      assertEquals(web2, actions.get(0).getObject().getLong("issue"));
    } finally {
      // Uninstalled in finally so the synchronizer does not outlive a failed assertion.
      manager.uninstallSynchronizer(sync);
    }
  }
}
