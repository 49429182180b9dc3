/*
 * Bundles the public Structure services into one StructureComponents object. The constructor
 * receives twenty-four services and stores each in a final field, and each interface getter
 * returns its field unchanged. No lookup, creation or checking happens here, so the object is
 * fixed once built and every getter returns the same instance on each call. A caller holding this
 * one object can reach any of the services without being handed them separately. Adding a service
 * means adding a parameter, a field, an assignment and a getter together.
 */
package com.almworks.jira.structure;

import com.almworks.jira.structure.api.StructureComponents;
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

public class AllPublicStructureComponents implements StructureComponents {
  /**
   * Each field is final and set once in the constructor, so the bundle cannot be repointed later.
   */
  private final StructureManager myStructureManager;
  private final StructureJobManager myJobManager;
  private final ScheduledJobManager myScheduledJobManager;
  private final StructureBackupManager myBackupManager;
  private final StructureConfiguration myStructureConfiguration;
  private final IssueEventBridge myIssueEventBridge;
  private final StructureSyncManager mySyncManager;
  private final StructureViewManager myViewManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final StructureQueryParser myStructureQueryParser;
  private final StructureQueryBuilderFactory myStructureQueryBuilderFactory;
  private final ProcessHandleManager myProcessHandleManager;
  private final ForestService myForestService;
  private final StructureAttributeService myAttributeService;
  private final AttributeSubscriptionService myAttributeSubscriptionService;
  private final RowManager myRowManager;
  private final SyncAuditLog mySyncAuditLog;
  private final GeneratorManager myGeneratorManager;
  private final ItemResolver myItemResolver;
  private final FolderManager myFolderManager;
  private final StructurePropertyService myStructurePropertyService;
  private final ItemTracker myItemTracker;
  private final EffectorInstanceManager myEffectorInstanceManager;
  private final EffectorProcessManager myEffectorProcessManager;

  /**
   * All twenty-four parameter types differ, so the compiler rejects swapped arguments; adding or
   * reordering a parameter still changes the signature that every caller must match.
   */
  public AllPublicStructureComponents(StructureManager structureManager, StructureJobManager jobManager, ScheduledJobManager scheduledJobManager, StructureBackupManager backupManager, StructureConfiguration structureConfiguration, IssueEventBridge issueEventBridge, StructureSyncManager syncManager, StructureViewManager viewManager, StructureFavoriteManager favoriteManager, StructureQueryParser queryParser, StructureQueryBuilderFactory queryBuilderFactory, ProcessHandleManager processHandleManager, ForestService forestService, StructureAttributeService attributeService, AttributeSubscriptionService attributeSubscriptionService, RowManager rowManager, SyncAuditLog syncAuditLog, GeneratorManager generatorManager, ItemResolver itemResolver, FolderManager folderManager, StructurePropertyService structurePropertyService, ItemTracker itemTracker, EffectorInstanceManager effectorInstanceManager, EffectorProcessManager effectorProcessManager) {
    // The assignments do not depend on each other, so their order, with syncManager before
    // backupManager here, carries no meaning.
    myStructureManager = structureManager;
    myJobManager = jobManager;
    myScheduledJobManager = scheduledJobManager;
    mySyncManager = syncManager;
    myBackupManager = backupManager;
    myStructureConfiguration = structureConfiguration;
    myIssueEventBridge = issueEventBridge;
    myViewManager = viewManager;
    myFavoriteManager = favoriteManager;
    // The short parameter names queryParser and queryBuilderFactory land in myStructureQueryParser
    // and myStructureQueryBuilderFactory.
    myStructureQueryParser = queryParser;
    myStructureQueryBuilderFactory = queryBuilderFactory;
    myProcessHandleManager = processHandleManager;
    myForestService = forestService;
    myAttributeService = attributeService;
    myAttributeSubscriptionService = attributeSubscriptionService;
    myRowManager = rowManager;
    mySyncAuditLog = syncAuditLog;
    myGeneratorManager = generatorManager;
    myItemResolver = itemResolver;
    myFolderManager = folderManager;
    myStructurePropertyService = structurePropertyService;
    myItemTracker = itemTracker;
    myEffectorInstanceManager = effectorInstanceManager;
    myEffectorProcessManager = effectorProcessManager;
  }

  /**
   * Returns the stored manager directly, with no copy or wrapper; every getter below follows the
   * same pattern.
   */
  @NotNull
  @Override
  public StructureManager getStructureManager() {
    return myStructureManager;
  }

  /**
   * Named getJobManager by the interface, while returning the StructureJobManager passed as
   * jobManager.
   */
  @NotNull
  @Override
  public StructureJobManager getJobManager() {
    return myJobManager;
  }

  /**
   * Distinct from getJobManager: returns the ScheduledJobManager argument.
   */
  @NotNull
  @Override
  public ScheduledJobManager getScheduledJobManager() {
    return myScheduledJobManager;
  }

  @NotNull
  @Override
  public StructureBackupManager getBackupManager() {
    return myBackupManager;
  }

  /**
   * Returns the configuration object as passed in; this class reads no settings from it.
   */
  @NotNull
  @Override
  public StructureConfiguration getStructureConfiguration() {
    return myStructureConfiguration;
  }

  @NotNull
  @Override
  public IssueEventBridge getIssueEventBridge() {
    return myIssueEventBridge;
  }

  @NotNull
  @Override
  public StructureSyncManager getSyncManager() {
    return mySyncManager;
  }

  /**
   * getFavoriteManager and getViewManager are declared in the reverse of their field order, which
   * has no effect.
   */
  @NotNull
  @Override
  public StructureFavoriteManager getFavoriteManager() {
    return myFavoriteManager;
  }

  @NotNull
  @Override
  public StructureViewManager getViewManager() {
    return myViewManager;
  }

  @NotNull
  @Override
  public StructureQueryParser getStructureQueryParser() {
    return myStructureQueryParser;
  }

  @NotNull
  @Override
  public StructureQueryBuilderFactory getStructureQueryBuilderFactory() {
    return myStructureQueryBuilderFactory;
  }

  @NotNull
  @Override
  public ProcessHandleManager getProcessHandleManager() {
    return myProcessHandleManager;
  }

  @NotNull
  @Override
  public ForestService getForestService() {
    return myForestService;
  }

  /**
   * Returns the StructureAttributeService; attribute subscriptions are a separate service,
   * returned by the next getter.
   */
  @NotNull
  @Override
  public StructureAttributeService getAttributeService() {
    return myAttributeService;
  }

  @NotNull
  @Override
  public AttributeSubscriptionService getAttributeSubscriptionService() {
    return myAttributeSubscriptionService;
  }

  @NotNull
  @Override
  public RowManager getRowManager() {
    return myRowManager;
  }

  /**
   * Returns the SyncAuditLog instance, kept apart from the StructureSyncManager that
   * getSyncManager returns.
   */
  @NotNull
  @Override
  public SyncAuditLog getSyncAuditLog() {
    return mySyncAuditLog;
  }

  @NotNull
  @Override
  public GeneratorManager getGeneratorManager() {
    return myGeneratorManager;
  }

  /**
   * ItemResolver and ItemTracker are separate objects, returned by getItemResolver and
   * getItemTracker respectively.
   */
  @NotNull
  @Override
  public ItemResolver getItemResolver() {
    return myItemResolver;
  }

  @NotNull
  @Override
  public FolderManager getFolderManager() {
    return myFolderManager;
  }

  /**
   * Returns the StructurePropertyService, which is separate from the StructureConfiguration that
   * getStructureConfiguration returns.
   */
  @NotNull
  @Override
  public StructurePropertyService getStructurePropertyService() {
    return myStructurePropertyService;
  }

  @NotNull
  @Override
  public ItemTracker getItemTracker() {
    return myItemTracker;
  }

  /**
   * The effector instance and process managers come as the last two constructor parameters and are
   * returned by the last two getters.
   */
  @NotNull
  @Override
  public EffectorInstanceManager getEffectorInstanceManager() {
    return myEffectorInstanceManager;
  }

  /**
   * This is the last getter; with it, each of the twenty-four fields has exactly one getter that
   * returns it.
   */
  @NotNull
  @Override
  public EffectorProcessManager getEffectorProcessManager() {
    return myEffectorProcessManager;
  }
}
