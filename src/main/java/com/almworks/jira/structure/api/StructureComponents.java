/*
 * Gathers getters for the plug-in's public services behind one interface, so code can reach all of
 * them through a single object instead of asking for each service on its own. There are 24
 * getters, each returning one service type. Every getter is marked @NotNull, so callers do not
 * check what they get for null.
 */
package com.almworks.jira.structure.api;

import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionService;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;
import com.almworks.jira.structure.api.effector.process.EffectorProcessManager;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.job.ScheduledJobManager;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.query.StructureQueryBuilderFactory;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.view.StructureViewManager;
import org.jetbrains.annotations.NotNull;

/**
 * One access point to the public services of the plug-in.
 */
public interface StructureComponents {
  @NotNull StructureManager getStructureManager();
  @NotNull StructureJobManager getJobManager();
  @NotNull ScheduledJobManager getScheduledJobManager();
  @NotNull StructureBackupManager getBackupManager();
  @NotNull StructureConfiguration getStructureConfiguration();
  @NotNull IssueEventBridge getIssueEventBridge();
  @NotNull StructureSyncManager getSyncManager();
  @NotNull StructureFavoriteManager getFavoriteManager();
  @NotNull StructureViewManager getViewManager();
  @NotNull StructureQueryParser getStructureQueryParser();
  @NotNull StructureQueryBuilderFactory getStructureQueryBuilderFactory();
  @NotNull ProcessHandleManager getProcessHandleManager();
  @NotNull ForestService getForestService();
  @NotNull StructureAttributeService getAttributeService();
  @NotNull AttributeSubscriptionService getAttributeSubscriptionService();
  @NotNull RowManager getRowManager();
  @NotNull SyncAuditLog getSyncAuditLog();
  @NotNull GeneratorManager getGeneratorManager();
  @NotNull ItemResolver getItemResolver();
  @NotNull FolderManager getFolderManager();
  @NotNull StructurePropertyService getStructurePropertyService();
  @NotNull ItemTracker getItemTracker();
  @NotNull EffectorInstanceManager getEffectorInstanceManager();
  @NotNull EffectorProcessManager getEffectorProcessManager();
}
