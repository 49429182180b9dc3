/*
 * Restores a backup written in the 2.x format: BackupXMLReader2x parses the file and calls back
 * into this operation. Every forest item is expected to be an issue, and each distinct issue
 * within a structure gets one newly created row. Synchronizer parameters are migrated only for
 * synchronizers that implement Structure2xBackwardCompatibleSynchronizer. Many kinds of data are
 * deliberately ignored, including properties, notes, configuration, extension data, saved columns
 * and manual adjustments. Structure reading is bracketed by enabling and disabling manual ID
 * processing for StructureAO, histories end with a forest version fix-up, and views end with
 * applying the stored default associated views.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.backup.BackupReader;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.db.StructureAO;
import com.almworks.jira.structure.forest.ClipboardManager;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.itemproperty.note.StoredNoteManagerInternals;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestoreOperationImpl2x extends AbstractRestoreOperation {
  /**
   * Property key whose JSON value is read as a ViewSettings.Builder after views are processed.
   */
  public static final String KEY_DEFAULT_ASSOCIATED_VIEWS = "view.defaultAssociatedViews_v2";
  
  /**
   * Maps structure id to a map from issue id to row id. get(structureId) is used without a null
   * check, relying on LONG_LONG_MAP_CREATOR to supply a map. Repeated issues in one structure
   * therefore share a row, while each structure gets its own rows.
   */
  private final BackupUtil.LongObjDefaultMap<LongLongHppcOpenHashMap> myStructureIssueRowMaps =
      new BackupUtil.LongObjDefaultMap<>(BackupUtil.LONG_LONG_MAP_CREATOR);

  public RestoreOperationImpl2x(AOLock aoLock, StructureDatabaseProvider databaseProvider, ItemResolver itemResolver,
      RowManagerInternals rowManager, PropertyService propertyService, AOBasedStructureManager structureManager, StructureSyncManager syncManager,
      StructureViewManager viewManager, StructureFavoriteManager favoriteManager, PerspectiveManager perspectiveManager,
      ClipboardManager clipboardManager, StructurePluginHelper helper, ExtensionService extensionService,
      HistoryRecorder historyRecorder, UserManager userManager, StructureConfiguration configuration,
      ProjectRoleManager projectRoleManager, I18nHelper i18nHelper, StoredNoteManagerInternals storedNoteManager
  ) {
    super(aoLock, databaseProvider, itemResolver, rowManager, propertyService, structureManager, syncManager,
      viewManager, favoriteManager, storedNoteManager, perspectiveManager, clipboardManager, helper.getCacheHelper(), 
      extensionService, historyRecorder, userManager, configuration, projectRoleManager, i18nHelper);
  }

  /**
   * Must be paired with afterStructuresRead. Checked failures are rethrown as the unchecked
   * StorageSubsystemException.
   */
  @Override
  public void beforeStructuresRead() {
    try {
      myDatabaseProvider.enableManualIDsProcessing(StructureAO.class);
    } catch (Exception e) {
      throw new StorageSubsystemException(e);
    }
  }

  @Override
  public void afterStructuresRead() {
    // The flag is set before disabling, so it stays set even if the disable call throws.
    myIsStructuresProcessed = true;
    try {
      myDatabaseProvider.disableManualIDsProcessing(StructureAO.class);
    } catch (Exception e) {
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * Replaces each forest entry with a row id from getIssueRow, keeping the original order. Depths
   * are copied only for the rows produced, so cancellation leaves a consistent prefix. For
   * example, with 100 rows and cancellation reported when resolved is 40, only the first 40 rows
   * and 40 depths are kept.
   */
  @Override
  protected Forest resolveRows(long structureId, ItemForest forest, boolean reportProgress) {
    LongArray newRows = new LongArray(forest.getForest().size());
    int resolved = 0;
    int total = forest.getForest().size();
    for (LongIterator li : forest.getForest().getRows()) {
      if (reportProgress && resolveRowsProgressCancelled(resolved++, total, structureId))
        break;

      StructureRow row = forest.getRow(li.value());
      // Checked only when assertions are enabled; otherwise a non-issue item would still be read
      // through getLongId.
      assert CoreIdentities.isIssue(row.getItemId());
      newRows.add(getIssueRow(structureId, row.getItemId()));
    }
    IntArray depths = IntArray.copy(forest.getForest().getDepths().subList(0, newRows.size()));
    return new ArrayForest(newRows, depths, true);
  }

  @Override
  protected LongList resolveRowList(long structureId, ItemForest forest) {
    // A null forest gives a null list. Progress is never reported on this path.
    return forest == null ? null : resolveRows(structureId, forest, false).getRows();
  }

  /**
   * Returns the row already assigned to this issue in this structure, or creates one and records
   * it. For example, issue 10 appearing twice in structure 5 yields the same row id both times.
   */
  private long getIssueRow(long structureId, ItemIdentity itemId) {
    LongLongHppcOpenHashMap issueRowMap = myStructureIssueRowMaps.get(structureId);
    long issueId = itemId.getLongId();

    long rowId;
    // lget reads the value located by the containsKey call just before it, so no other call on
    // this map may come between the two.
    if (issueRowMap.containsKey(issueId))
      rowId = issueRowMap.lget();
    else {
      rowId = myRowManager.createRow(CoreIdentities.issue(issueId), 0);
      issueRowMap.put(issueId, rowId);
    }
    return rowId;
  }

  @Override
  protected void restoreManualAdjustments(long structureId, @NotNull final ManualAdjustments manualAdjustments) {
    // do not migrate manual adjustments
  }

  /**
   * Left carries the migrated parameters, with a null map becoming an empty Option. Right carries
   * an error message. Stored parameters are Base64 text, decoded from their UTF-8 bytes before
   * migrateParameters is called.
   */
  @Override
  protected Either<Option<Object>, String> getSynchronizerParameters(StructureSynchronizer sync, BackupXMLReader.SyncInstanceBackupData data) {
    // Only synchronizers that implement this interface can migrate their parameters
    if (!(sync instanceof Structure2xBackwardCompatibleSynchronizer)) {
      String errorMessage =
        String.format("Module %s does not implement Structure2xBackwardCompatibleSynchronizer, not migrating", data.moduleKey);
      logger.warn(errorMessage);
      return Either.right(errorMessage);
    } else {
      Structure2xBackwardCompatibleSynchronizer synchronizer = (Structure2xBackwardCompatibleSynchronizer) sync;
      try {
        byte[] oldParameters = Base64.decodeBase64(data.parameters.getBytes(CommonUtil.UTF8));
        Map<String, Object> params = synchronizer.migrateParameters(oldParameters);
        logger.debug("Parameters have been successfully migrated: {}", params);
        return Either.left(Option.option(params));
      } catch (Exception | LinkageError e) {
        return Either.right(processSyncException(e, "Failed to migrate parameters for %s synchronizer", data));
      }
    }
  }

  @Override
  public void processStructureProperties(List<BackupXMLReader.StructurePropertyBean> properties) {
    // do not migrate structure properties
  }

  @Override
  public void processStructureItemProperties(List<BackupXMLReader.StructureItemPropertyBean> itemProperties) {
    // do not migrate structure item properties
  }

  @Override
  public void processConfiguration(BackupXMLReader.ConfigurationBean configuration) {
    // do not migrate configuration
  }

  @Override
  public void processAttributeSensitivitySettings(int mode, Set<RestAttributeSpec> attributeSpecs) {
    // do not migrate attribute sensitivity settings
  }

  @Override
  public void processDarkFeatures(Map<String, String> properties) {
    // do not migrate dark features
  }

  @Override
  public void processExtensionData(StructureBackupProvider provider, BackupReader reader, Map<ItemIdentity, ItemIdentity> resolvedItems) {
    // do not migrate extension data
  }

  @Override
  public void processNotes(List<Note> notes) {
    // do not migrate notes
  }

  @Override
  public void processGenericItemHistory(List<GenericItemHistoryRecord> records, Set<Long> affectedStructures) {
    // do not migrate generic item history records
  }

  @Override
  public void resolveGenericItemFields() {
    // do not migrate other generic items
  }

  /**
   * Builds a new generic item straight from the backup fields and attaches it to the owning
   * structure; itemId is not consulted.
   */
  @Override
  public GenericItem getResolvedGenericItem(long structureId, ItemIdentity itemId, String name, String description, Map<String, Object> params) throws StructureException {
    return GenericItem.named(name).setDescription(description).setOwningStructure(structureId).setParameters(params).build();
  }

  @Override
  public void beforeHistoriesRead() {
    // do nothing
  }

  @Override
  public void afterHistoriesRead() {
    // Applies the structure versions recorded as valid during the restore to the restored forests.
    myStructureManager.fixForestVersionsAfterRestore(myValidStructureVersions);
  }

  @Nullable
  @Override
  public ItemIdentity resolveItem(ItemIdentity itemId, Map<String, String> itemData) {
    // Keeps the issue's identity if it still resolves here; otherwise returns null.
    assert CoreIdentities.isIssue(itemId);
    return myItemResolver.resolveUnchecked(itemId) != null ? itemId : null;
  }

  @Override
  public void processSavedColumns(List<BackupXMLReader.SavedColumnData> savedColumns) {
    // do not migrate saved columns
  }

  @Override
  public void processViews(List<BackupXMLReader.ViewData> views) {
    // The stored default settings are applied only after the base class has finished processing
    // the views.
    super.processViews(views);
    updateDefaultAssociatedViews();
  }

  /**
   * Does nothing when the property is absent or its JSON parses to null. A failure to apply the
   * settings is logged and reported to the errors container, and the restore continues.
   */
  private void updateDefaultAssociatedViews() {
    String json = myPropertyService.getString(KEY_DEFAULT_ASSOCIATED_VIEWS, null);
    if (json == null) {
      return;
    }
    ViewSettings.Builder defaultAssociatedViews = StructureUtil.fromJson(json, ViewSettings.Builder.class);
    if (defaultAssociatedViews == null) {
      return;
    }
    ViewSettings build = defaultAssociatedViews.build();
    try {
      myViewManager.setDefaultViewSettings(build);
    } catch (StructureException e) {
      String msg = "Failed to update default view settings";
      logger.error(msg, e);
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
    }
  }

  @Override
  protected BackupXMLReader createXMLReader(@NotNull File structuresFile) {
    return new BackupXMLReader2x(structuresFile, this, logger, myItemResolver);
  }
}
