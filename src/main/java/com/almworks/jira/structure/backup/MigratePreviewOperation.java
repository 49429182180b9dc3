/*
 * Reads a backup file and gathers what a migration would meet: one MigratePreview per structure, a
 * configuration preview, whether every synchronizer owner resolves, and the extension keys
 * present. setFile must be called first, because it creates the reader that checkBackupFile and
 * readAndCheck delegate to and passes this object to it as the callback. During the read the
 * process methods fill myPreviews and the flags, and most other callbacks do nothing. Results are
 * read afterwards through getPreviews, getConfigurationMigratePreview,
 * isSynchronizerOwnersResolved and getExtensionKeys.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.backup.BackupReader;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perspective.PerspectiveBean;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigratePreviewOperation extends AbstractMigrateOperation {
  private static final Logger logger = LoggerFactory.getLogger(MigratePreviewOperation.class);

  private final ItemResolver myItemResolver;
  private final ExtensionService myExtensionService;
  /**
   * Null until processConfiguration runs, so getConfigurationMigratePreview returns null if it
   * never did.
   */
  private ConfigurationMigratePreview myConfigurationMigratePreview;
  private final Map<Long, MigratePreview> myPreviews = new HashMap<>();
  private BackupXMLReader3x myReader;
  /**
   * Starts true and is never set back once processSynchronizers clears it.
   */
  private boolean mySynchronizerOwnersResolved = true;
  private final Set<String> myExtensionKeys = new LinkedHashSet<>();

  public MigratePreviewOperation(ItemResolver itemResolver, ProjectManager projectManager, ProjectRoleManager projectRoleManager, I18nHelper i18n,
    ExtensionService extensionService)
  {
    super(i18n, itemResolver, projectManager, projectRoleManager);
    myItemResolver = itemResolver;
    myExtensionService = extensionService;
  }

  /**
   * Turns on reading of permissions, synchronizers, histories, generic item history, manual
   * adjustments and configuration. Calling it again replaces the reader but keeps the previews
   * gathered so far.
   */
  public MigratePreviewOperation setFile(File file) {
    myReader = new BackupXMLReader3x(file, this, logger, myItemResolver, myExtensionService);
    myReader.setReadPermissions(true);
    myReader.setReadSynchronizers(true);
    myReader.setReadHistories(true);
    myReader.setReadGenericItemHistory(true);
    myReader.setReadManualAdjustments(true);
    myReader.setReadConfiguration(true);
    return this;
  }

  public void checkBackupFile() throws IOException {
    myReader.checkBackupFile();
  }

  public void readAndCheck() throws IOException {
    myReader.read();
  }

  public ConfigurationMigratePreview getConfigurationMigratePreview() throws IOException {
    return myConfigurationMigratePreview;
  }

  /**
   * Returns a new sorted list on each call, but the previews in it are the stored objects.
   */
  public List<MigratePreview> getPreviews(Collator collator) throws IOException {
    List<MigratePreview> result = new ArrayList<>(myPreviews.values());
    result.sort(MigratePreview.getComparator(collator));
    return result;
  }

  @Override
  public void beforeRead() {
  }

  @Override
  public void afterRead() {
  }

  @Override
  public void processProperties(Map<String, String> properties) {
  }

  @Override
  public void processStructureProperties(List<BackupXMLReader.StructurePropertyBean> p) {
  }

  @Override
  public void processStructureItemProperties(List<BackupXMLReader.StructureItemPropertyBean> itemProperties) {
  }

  @Override
  public void processConfiguration(BackupXMLReader.ConfigurationBean configuration) {
    // A fresh preview on each call, so a second configuration section replaces the flags of the
    // first.
    myConfigurationMigratePreview = new ConfigurationMigratePreview();
    processEnabledProjects(configuration.enabledProjects);
    for (BackupXMLReader.PluginPermission permission : configuration.permissions) {
      processEnabledPermission(permission);
    }
  }

  /**
   * Leaves the flag alone when there is no enabled-projects section. Marks it unresolved when the
   * 'all' value is missing, and otherwise when any listed project resolves to null. Resolver
   * warnings are discarded.
   */
  private void processEnabledProjects(BackupXMLReader.EnabledProjects enabledProjects) {
    if (enabledProjects == null) {
      return;
    }
    if (enabledProjects.all == null) {
      myConfigurationMigratePreview.setEnabledProjectsUnresolved();
      return;
    }
    // anyMatch stops at the first unresolved project, so later projects are not looked up.
    if (enabledProjects.projects.stream().map(p -> myPermissionResolver.resolveProject(p, w -> {})).anyMatch(Objects::isNull)) {
      myConfigurationMigratePreview.setEnabledProjectsUnresolved();
    }
  }

  private void processEnabledPermission(BackupXMLReader.PluginPermission pluginPermission) {
    // if we don't know about the permission, ignore it
    if (pluginPermission == null || CoreAppPermissions.byKey(pluginPermission.name) == null) {
      return;
    }
    if (pluginPermission.enabledForAnyone == null) {
      myConfigurationMigratePreview.setAppPermissionsUnresolved();
      return;
    }
    // Each subject is resolved with the second argument true and its warnings dropped; one null
    // result marks app permissions unresolved.
    if (pluginPermission.subjects.stream().map(s -> myPermissionResolver.resolveSubject(s, true, w -> {})).anyMatch(Objects::isNull)) {
      myConfigurationMigratePreview.setAppPermissionsUnresolved();
    }
  }

  @Override
  public void processAttributeSensitivitySettings(int mode, Set<RestAttributeSpec> attributeSpecs) { }

  @Override
  public void processDarkFeatures(Map<String, String> properties) {
    // not yet implemented
  }

  @Override
  public boolean processStructure(BackupXMLReader.StructureData data, Set<String> projectKeys) {
    MigratePreview preview = new MigratePreview();
    Long id = data.structureBean.getId();
    preview.setId(id);
    preview.setName(data.structureBean.getName());
    preview.setDescription(data.structureBean.getDescription());
    preview.setArchived(data.structureBean.isArchived());
    // The owner key prefers the backup owner's name, then its key, then the user key of a JiraUser
    // owner in the structure bean, and falls back to an empty string. With owner name null and key
    // 'u1', the key is 'u1'.
    String ownerKey = null;
    if (data.owner != null) {
      ownerKey = data.owner.name != null ? data.owner.name : data.owner.key;
    } else if (data.structureBean.getOwner() instanceof PermissionSubject.JiraUser) {
      ownerKey = ((PermissionSubject.JiraUser) data.structureBean.getOwner()).getUserKey();
    }
    if (ownerKey == null)
      ownerKey = "";
    // The shown key and the resolution check are separate: the owner counts as resolved only if
    // the resolver returns a non-null owner.
    PermissionResolver.ResolvedOwner ro = myPermissionResolver.resolveOrCheckOwner(data.owner, data.structureBean.getOwner());
    preview.setOwner(ownerKey, ro.owner != null);
    PermissionResolver.ResolvedPermissions rp = myPermissionResolver.resolveOrCheckPermissions(data.permissions, data.structureBean.getPermissions(), s -> true);
    // The count comes from the backup's permission list when present, otherwise from the structure
    // bean. Permissions are resolved only with no warnings and every permission kept, so 3
    // permissions with 2 resolved give false.
    int permissionCount = data.permissions == null ? data.structureBean.getPermissions().size() : data.permissions.size();
    preview.setPermissionsResolved(rp.warnings.isEmpty() && rp.permissions.size() == permissionCount);
    preview.setItemCount(data.forest.getForest().size());
    preview.setProjectKeys(projectKeys);
    if (data.manualAdjustments != null) {
      preview.setHasManualAdjustments();
    }
    // A second structure with the same id replaces the earlier preview.
    myPreviews.put(id, preview);
    return true;
  }

  @Override
  public void beforeStructuresRead() {
  }

  @Override
  public void afterStructuresRead() {
  }

  @Override
  public void processSynchronizers(List<BackupXMLReader.SyncInstanceBackupData> synchronizers) {
    for (BackupXMLReader.SyncInstanceBackupData syncData : synchronizers) {
      // A synchronizer whose structure has no preview marks nothing, but its owner is still
      // checked.
      MigratePreview preview = myPreviews.get(syncData.structureId);
      if (preview != null) {
        preview.setHasSynchronizers();
      }
      // After the first unresolved owner, further lookups are skipped, but the loop still marks
      // previews as having synchronizers.
      if (!mySynchronizerOwnersResolved) {
        continue;
      }
      if (myPermissionResolver.resolveUser(syncData.userReference, w -> {}) == null) {
        mySynchronizerOwnersResolved = false;
      }
    }
  }

  @Override
  public void processFavorites(Map<String, LongList> favorites) {
  }

  @Override
  public void processNotes(List<Note> note) {
  }

  @Override
  public void processGenericItemHistory(List<GenericItemHistoryRecord> history, Set<Long> referencedStructures) {
    if (history.isEmpty() || referencedStructures.isEmpty()) {
      return;
    }
    // Each referenced structure that has a preview is marked; ids without one are skipped.
    for (Long structureId : referencedStructures) {
      MigratePreview preview = myPreviews.get(structureId);
      if (preview != null) {
        preview.setHasGenericItemHistory();
      }
    }
  }

  @Override
  public GenericItem getResolvedGenericItem(long structureId, ItemIdentity resolvedId, String itemName, String itemDescription, Map<String, Object> params) throws StructureException {
    // Builds the item from the backup values alone, so no existing item is looked up during the
    // preview.
    return GenericItem.named(itemName).setDescription(itemDescription).setOwningStructure(structureId).setParameters(params).build();
  }

  @Override
  public void resolveGenericItemFields() {
  }

  @Override
  public void processHistoryEntries(long structureId, List<BackupXMLReader.ItemHistoryEntry> entries) {
    if (entries.isEmpty()) {
      return;
    }
    // Only the first entry is read, and its structureId, not the structureId parameter, selects
    // the preview to mark.
    BackupXMLReader.ItemHistoryEntry entry = entries.get(0);
    MigratePreview preview = myPreviews.get(entry.structureId);
    if (preview != null) {
      preview.setHasHistory();
    }
  }

  @Override
  public void processSavedColumns(List<BackupXMLReader.SavedColumnData> columns) {
  }

  @Override
  public void processViews(List<BackupXMLReader.ViewData> views) {
  }

  @Override
  public void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
  }

  @Override
  public void processPerspectives(List<PerspectiveBean> perspectives) {
  }

  @Nullable
  @Override
  public ItemIdentity resolveItem(ItemIdentity id, Map<String, String> project) {
    // Every item counts as resolved and is returned unchanged.
    return id;
  }

  @Override
  public boolean keepUnresolvedItems() {
    return false;
  }

  @Override
  public void beforeHistoriesRead() {
  }

  @Override
  public void afterHistoriesRead() {
  }

  @Override
  public void processExtensionData(StructureBackupProvider provider, BackupReader reader, Map<ItemIdentity, ItemIdentity> resolvedItems) {
    // Keys go into a LinkedHashSet, so each extension key is kept once in first-seen order; an
    // element without a key only logs a warning.
    String extensionKey = reader.getAttributeValue("key");
    if (extensionKey != null) {
      myExtensionKeys.add(extensionKey);
    } else {
      logger.warn("'key' attribute is missing in 'extension' element");
    }
  }

  public boolean isSynchronizerOwnersResolved() {
    return mySynchronizerOwnersResolved;
  }

  @NotNull
  public Set<String> getExtensionKeys() {
    // Returns the live set, not a copy.
    return myExtensionKeys;
  }
}
