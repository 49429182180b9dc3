/*
 * Restores a backup file into this instance. run() takes a BackupXMLReader from the subclass,
 * switches on every optional section and holds the plug-in lock for the whole read, while the
 * reader hands each section to the matching process method. Structures are stored with owners,
 * permissions and rows resolved for this instance, and the other sections are written through
 * their managers; afterRead() clears the caches on every node. A failure that affects one object
 * is recorded in the errors container rather than stopping the restore. Subclasses decide how
 * rows, row lists, manual adjustments and synchronizer parameters are made.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.forest.ClipboardManager;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.itemproperty.note.StoredNoteManagerInternals;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perspective.PerspectiveBean;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.rest.v1.data.RestViewSpecification;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.StructureBean;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.almworks.jira.structure.sync.SyncInstanceData;
import com.almworks.jira.structure.util.PartiallyDeserialized;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.*;

/**
 * Base of the restore of a backup into this instance: the sections the reader hands over are
 * written back through the plug-in's services, and what cannot be taken is collected as problems.
 * How rows and the parameters of synchronizers are made depends on the format of the backup.
 */
public abstract class AbstractRestoreOperation implements BackupXMLReaderCallback {
  protected static final Logger logger = LoggerFactory.getLogger(AbstractRestoreOperation.class);

  protected final AOLock myAOLock;
  protected final StructureDatabaseProvider myDatabaseProvider;
  protected final ItemResolver myItemResolver;
  protected final RowManagerInternals myRowManager;
  protected final PropertyService myPropertyService;
  protected final AOBasedStructureManager myStructureManager;
  protected final StructureSyncManager mySyncManager;
  protected final StructureViewManager myViewManager;
  protected final StructureFavoriteManager myFavoriteManager;
  protected final StoredNoteManagerInternals myNoteManager;
  protected final PerspectiveManager myPerspectiveManager;
  protected final ClipboardManager myClipboardManager;
  protected final StructureCacheHelper myCacheHelper;
  protected final ExtensionService myExtensionService;
  protected final HistoryRecorder myHistoryRecorder;
  protected final UserManager myUserManager;
  protected final StructureConfiguration myConfiguration;
  protected final I18nHelper myI18nHelper;
  /**
   * Resolves backup users, projects and roles to this instance; it is built in the constructor,
   * not passed in.
   */
  protected final PermissionResolver myPermissionResolver;
  /** The latest history version of each restored structure. */
  protected final Map<Long, Integer> myValidStructureVersions = new HashMap<>();
  protected boolean myIsStructuresProcessed;
  /**
   * Collects the problems found during the restore; read it through getErrorsContainer() after
   * run().
   */
  private final ErrorsContainerImpl myErrorsContainer = new ErrorsContainerImpl();
  /** The names of the restored structures, by id. */
  private final Map<Long, String> myRestoredStructures = new LinkedHashMap<>();

  /**
   * The project manager is taken from ComponentAccessor rather than passed in, and only the
   * permission resolver uses it.
   */
  protected AbstractRestoreOperation(AOLock aoLock, StructureDatabaseProvider databaseProvider, ItemResolver itemResolver,
    RowManagerInternals rowManager, PropertyService propertyService, AOBasedStructureManager structureManager,
    StructureSyncManager syncManager, StructureViewManager viewManager, StructureFavoriteManager favoriteManager,
    StoredNoteManagerInternals noteManager, PerspectiveManager perspectiveManager, ClipboardManager clipboardManager,
    StructureCacheHelper cacheHelper, ExtensionService extensionService, HistoryRecorder historyRecorder, UserManager userManager,
    StructureConfiguration configuration, ProjectRoleManager projectRoleManager, I18nHelper i18nHelper)
  {
    myAOLock = aoLock;
    myDatabaseProvider = databaseProvider;
    myItemResolver = itemResolver;
    myRowManager = rowManager;
    myPropertyService = propertyService;
    myStructureManager = structureManager;
    mySyncManager = syncManager;
    myViewManager = viewManager;
    myFavoriteManager = favoriteManager;
    myNoteManager = noteManager;
    myPerspectiveManager = perspectiveManager;
    myClipboardManager = clipboardManager;
    myCacheHelper = cacheHelper;
    myExtensionService = extensionService;
    myHistoryRecorder = historyRecorder;
    myUserManager = userManager;
    myConfiguration = configuration;
    myI18nHelper = i18nHelper;
    myPermissionResolver = new AbstractMigrateOperation.InstanceResolver(i18nHelper, itemResolver,
      ComponentAccessor.getComponent(ProjectManager.class), projectRoleManager);
  }

  @NotNull
  public ErrorsContainerImpl getErrorsContainer() {
    return myErrorsContainer;
  }

  @NotNull
  public Map<Long, String> getRestoredStructures() {
    return myRestoredStructures;
  }

  /**
   * Reads the whole backup file into this instance, with the plug-in locked meanwhile.
   */
  public void run(@NotNull File file) throws IOException {
    BackupXMLReader reader = createXMLReader(file);
    // All optional sections are switched on before reading, so the reader also handles
    // permissions, synchronizers, histories, manual adjustments and configuration.
    reader.setReadPermissions(true);
    reader.setReadSynchronizers(true);
    reader.setReadHistories(true);
    reader.setReadManualAdjustments(true);
    reader.setReadConfiguration(true);
    // The lock is taken only around read(), after the reader is set up, and the finally block
    // releases it even when read() throws an IOException or a runtime exception.
    myAOLock.lock();
    try {
      reader.read();
    } finally {
      myAOLock.unlock();
    }
  }

  /**
   * Subclasses pick the reader for their backup format.
   */
  protected abstract BackupXMLReader createXMLReader(@NotNull File structuresFile);

  /**
   * @return the forest with rows of this instance in place of the rows of the backup
   */
  protected abstract Forest resolveRows(long structureId, ItemForest forest, boolean reportProgress);

  @Nullable
  protected abstract LongList resolveRowList(long structureId, @Nullable ItemForest forest);

  protected abstract void restoreManualAdjustments(long structureId, @NotNull ManualAdjustments manualAdjustments);

  /**
   * @return the parameters for the synchronizer (left), or why there are none (right)
   */
  protected abstract Either<Option<Object>, String> getSynchronizerParameters(StructureSynchronizer sync,
    BackupXMLReader.SyncInstanceBackupData data);

  /**
   * Logs the progress of making rows; a restore is cancelled by interrupting its thread.
   *
   * @return true to stop
   */
  protected boolean resolveRowsProgressCancelled(int resolved, int total, long structureId) {
    // Logs only for structures of more than 1000 rows, each time resolved is a multiple of 1000:
    // for 2500 rows that is at 0, 1000 and 2000, if the caller reports those counts.
    if (total > 1000 && resolved % 1000 == 0) logger.info("restoring structure " + structureId + ": " + resolved + " of " + total + " rows");
    // isInterrupted() leaves the interrupt flag set, so code after the cancel still sees it.
    return Thread.currentThread().isInterrupted();
  }

  protected String processSyncException(Throwable e, String format, BackupXMLReader.SyncInstanceBackupData data) {
    // For example, the format "Failed to restore %s synchronizer" with module key m gives "Failed
    // to restore m synchronizer: " followed by the exception text; the message is logged with its
    // stack trace and returned, to be stored for the instance.
    String message = String.format(format, data.moduleKey) + ": " + e;
    logger.warn(message, e);
    return message;
  }

  // ---- sections

  @Override
  public void beforeRead() {
    // Runs before the first section, so the clipboard is already empty while the restored data is
    // written.
    myClipboardManager.clear();
  }

  @Override
  public void afterRead() {
    // Runs after the last section; caches are cleared on all nodes, so none of them serves data
    // from before the restore.
    myCacheHelper.clearAllStructureCachesOnAllNodes();
  }

  @Override
  public void processProperties(Map<String, String> properties) {
    // Each key and value pair is passed to set() in the map's iteration order.
    properties.forEach(myPropertyService::set);
  }

  @Override
  public boolean processStructure(BackupXMLReader.StructureData data, Set<String> resolvedProjects) {
    StructureBean bean = data.structureBean;
    long id = bean.getId();
    // Owner and permissions are resolved and set on the bean before restoreStructure(), so the
    // stored structure carries users of this instance; their warnings go to the structure's
    // problems without stopping it.
    PermissionResolver.ResolvedOwner owner = myPermissionResolver.resolveOrCheckOwner(data.owner, bean.getOwner());
    bean.setOwner(owner.owner);
    if (!owner.warnings.isEmpty()) myErrorsContainer.reportStructureOtherProblem(id, owner.warnings);
    PermissionResolver.ResolvedPermissions permissions = myPermissionResolver.resolveOrCheckPermissions(data.permissions,
      bean.getPermissions(), structureId -> true);
    bean.setPermissions(permissions.permissions);
    if (!permissions.warnings.isEmpty()) myErrorsContainer.reportStructureOtherProblem(id, permissions.warnings);
    // Rows are resolved with progress reporting on. If this call throws, the structure is not
    // added to the restored list.
    myStructureManager.restoreStructure(bean, resolveRows(id, data.forest, true));
    myRestoredStructures.put(id, bean.getName());
    // Invalid items are recorded only when there are any, keyed by structure id.
    if (!data.invalidItems.isEmpty()) myErrorsContainer.getInvalidStructureItems().put(id, data.invalidItems);
    if (data.manualAdjustments != null) restoreManualAdjustments(id, data.manualAdjustments);
    return true;
  }

  @Override
  public void processSynchronizers(List<BackupXMLReader.SyncInstanceBackupData> instances) {
    // With no plug-in accessor, every synchronizer gets the "not available" problem.
    PluginAccessor pluginAccessor = ComponentAccessor.getComponent(PluginAccessor.class);
    for (BackupXMLReader.SyncInstanceBackupData data : instances) {
      String problem = null;
      StructureSynchronizer sync = pluginAccessor == null ? null
        : Util.getModuleSafe(StructureSynchronizer.class, pluginAccessor.getPluginModule(data.moduleKey));
      // Warnings from the user lookup are dropped; a missing user is reported below as a problem
      // of its own.
      String userKey = myPermissionResolver.resolveUser(data.userReference, w -> {});
      // Checks run in the order module, user, parameters, and only the first failing one gives the
      // problem text.
      if (sync == null) {
        problem = "synchronizer module " + data.moduleKey + " is not available";
      } else if (userKey == null) {
        problem = "the user of synchronizer " + data.instanceId + " does not exist";
      } else {
        Either<Option<Object>, String> params = getSynchronizerParameters(sync, data);
        if (params.isRight()) {
          problem = params.right().get();
        } else {
          try {
            // The stored bytes are Base64 encoded; when storeParameters() returns null, null is
            // stored.
            byte[] stored = sync.storeParameters(params.left().get().getOrNull());
            ((AOBasedSyncManager) mySyncManager).installSynchronizer(SyncInstanceData.createInstalled(data.instanceId, data.structureId,
              data.moduleKey, userKey, stored == null ? null : Base64.encodeBase64String(stored), data.autosyncEnabled));
          } catch (StructureSynchronizerException | RuntimeException e) {
            // Both checked synchronizer failures and runtime exceptions, including a failing cast
            // of the sync manager, become a problem for this instance only.
            problem = processSyncException(e, "Failed to restore %s synchronizer", data);
          }
        }
      }
      // A problem is stored twice: its text under the instance id, and the instance id appended to
      // its structure's list, which is created on first use.
      if (problem != null) {
        myErrorsContainer.getInvalidSynchronizerMessages().put(data.instanceId, problem);
        LongArray ids = myErrorsContainer.getInvalidStructureSynchronizers().get(data.structureId);
        if (ids == null) myErrorsContainer.getInvalidStructureSynchronizers().put(data.structureId, ids = new LongArray());
        ids.add(data.instanceId);
      }
    }
  }

  @Override
  public void processFavorites(Map<String, com.almworks.integers.LongList> values) {
    for (Map.Entry<String, com.almworks.integers.LongList> e : values.entrySet()) {
      // Favorites of users missing on this instance are skipped with no warning.
      if (!myPermissionResolver.userExists(e.getKey())) continue;
      for (int i = 0; i < e.getValue().size(); i++) myFavoriteManager.setFavorite(e.getValue().get(i), e.getKey(), true);
    }
  }

  @Override
  public void processHistoryEntries(long structureId, List<BackupXMLReader.ItemHistoryEntry> entries) {
    for (BackupXMLReader.ItemHistoryEntry entry : entries) {
      List<HistoryRecorder.ChangeRecord> changes = new ArrayList<>();
      for (BackupXMLReader.ItemHistoryChange c : entry.changes) {
        // Each change's forest and row lists are mapped to rows of this instance, with progress
        // logging off.
        changes.add(new HistoryRecorder.ChangeRecord(c.operation, resolveRows(structureId, c.forest, false),
          resolveRowList(structureId, c.pathFrom), resolveRowList(structureId, c.afterFrom), resolveRowList(structureId, c.pathTo),
          resolveRowList(structureId, c.afterTo), c.direction, resolveRowList(structureId, c.originalRows)));
      }
      myHistoryRecorder.store(new HistoryRecorder.Entry(structureId, entry.version, entry.prevVersion, entry.timestamp,
        entry.userKey, entry.synchronizer, changes));
      // Keeps the highest version seen per structure, whatever the entry order: versions 3 then 2
      // leave 3.
      myValidStructureVersions.merge(structureId, entry.version, Math::max);
    }
  }

  /**
   * Items that this instance does not have are kept, so that nothing of the backup is lost.
   */
  @Override
  public boolean keepUnresolvedItems() {
    return true;
  }

  @Override
  public void processViews(List<BackupXMLReader.ViewData> views) {
    // Each view is restored in its own try, so a failing view is reported and the rest continue.
    for (BackupXMLReader.ViewData data : views) {
      try {
        StructureViewBean bean = new StructureViewBean();
        bean.setId(data.id);
        bean.setName(data.name);
        bean.setDescription(data.description);
        // An owner that cannot be resolved leaves the view without an owner; lookup warnings are
        // dropped.
        String ownerKey = myPermissionResolver.resolveUser(data.owner, w -> {});
        bean.setOwner(ownerKey == null ? null : new com.almworks.jira.structure.api.permissions.PermissionSubject.JiraUser(ownerKey));
        // Resolved against an empty list with a null predicate; the permission warnings are not
        // reported.
        bean.setPermissions(myPermissionResolver.resolveOrCheckPermissions(data.permissions, Collections.emptyList(), null).permissions);
        // A view with no stored spec gets an empty specification.
        RestViewSpecification spec = data.spec == null ? new RestViewSpecification()
          : PartiallyDeserialized.deserialize(data.spec, RestViewSpecification.class);
        myViewManager.restoreView(bean, spec.toSpec());
      } catch (Exception e) {
        myErrorsContainer.reportProblem(BackupUtil.errorMessage("cannot restore view #" + data.id, e));
      }
    }
  }

  @Override
  public void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
    // A failing setting is reported with its view id as the key, and the other settings are still
    // applied.
    for (Map.Entry<Long, ViewSettings.Builder> e : viewSettings.entrySet()) {
      try {
        myViewManager.setViewSettings(e.getKey(), e.getValue().build());
      } catch (StructureException ex) {
        myErrorsContainer.reportStructureOtherProblem(e.getKey(), BackupUtil.errorMessage("cannot restore view settings", ex));
      }
    }
  }

  @Override
  public void processPerspectives(List<PerspectiveBean> perspectives) {
    // All perspectives are passed in one call; failures are not caught here.
    myPerspectiveManager.restore(perspectives);
  }
}
