/*
 * Declares the callbacks a backup XML reader invokes while walking a backup, mostly one per kind
 * of data it meets: properties, structures, synchronizers, histories, views, configuration,
 * extensions and generic item history. Implementations keep whatever state they need between
 * calls. In the preview implementation here, per-structure handlers such as processSynchronizers
 * and processHistoryEntries only find a structure that an earlier processStructure call recorded.
 * Data for a structure never passed to processStructure is therefore dropped.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.backup.BackupReader;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.perspective.PerspectiveBean;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface BackupXMLReaderCallback {
  void beforeRead();
  void afterRead();
  void processProperties(Map<String, String> properties);
  /**
   * The boolean result goes back to the reader; the preview implementation returns true for every
   * structure.
   */
  boolean processStructure(BackupXMLReader.StructureData structureData, Set<String> resolvedProjects);
  void beforeStructuresRead();
  void afterStructuresRead();
  void processSynchronizers(List<BackupXMLReader.SyncInstanceBackupData> instances);
  void processFavorites(Map<String, LongList> values);
  void processHistoryEntries(long structureId, List<BackupXMLReader.ItemHistoryEntry> entries);
  /**
   * May return null; the preview implementation returns the given identity unchanged.
   */
  @Nullable
  ItemIdentity resolveItem(ItemIdentity id, Map<String, String> project);
  boolean keepUnresolvedItems();
  void processSavedColumns(List<BackupXMLReader.SavedColumnData> columns);
  void processViews(List<BackupXMLReader.ViewData> views);
  void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings);
  void processPerspectives(List<PerspectiveBean> perspectives);
  void beforeHistoriesRead();
  void afterHistoriesRead();
  void processStructureProperties(List<BackupXMLReader.StructurePropertyBean> p);
  void processStructureItemProperties(List<BackupXMLReader.StructureItemPropertyBean> p);
  void processConfiguration(BackupXMLReader.ConfigurationBean p);
  void processDarkFeatures(Map<String, String> properties);
  void processAttributeSensitivitySettings(int mode, Set<RestAttributeSpec> attributeSensitivitySettings);

  void processExtensionData(StructureBackupProvider provider, BackupReader reader, Map<ItemIdentity, ItemIdentity> resolvedItems);
  void processNotes(List<Note> notes);

  //
  // Generic Item History
  //

  void processGenericItemHistory(List<GenericItemHistoryRecord> history, Set<Long> affectedStructures);
  void resolveGenericItemFields();
  /**
   * The preview implementation builds the item straight from the passed name, description,
   * structure and parameters, without any lookup.
   */
  GenericItem getResolvedGenericItem(long structureId, ItemIdentity resolvedId, String itemName, String itemDescription, Map<String, Object> params) throws StructureException;
}
