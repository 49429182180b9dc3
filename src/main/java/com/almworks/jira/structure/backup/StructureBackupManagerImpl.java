/*
 * Writes the 3.x backup XML, optionally inside a zip, and starts restore or migration previews of
 * older files. backup() returns a fresh Operation that the caller configures through its setters
 * before calling its backup(). That method opens an XMLStreamWriter on a temporary file, lets
 * write() emit the sections in a fixed order, and then swaps the temporary file in for the target.
 * The write helpers all use the writer held by the operation, so they work only inside a running
 * backup().
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryQuery;
import com.almworks.jira.structure.darkfeature.DarkFeaturesHelper;
import com.almworks.jira.structure.db.*;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentSerializer;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.structure.Encoder;
import com.almworks.jira.structure.structure.V2StructurePermissions;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.structure.commons.db.AOHelper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import java.io.*;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes backups in the format that {@link BackupXMLReader3x} reads: the plug-in's properties, the
 * structures with their stored forests, owners, permissions and manual adjustments, the
 * synchronizers, favourites, perspectives, properties of structures and items, the projects
 * Structure is enabled in, dark features and, if asked, the history of the structures.
 */
public class StructureBackupManagerImpl implements StructureBackupManager {
  private static final Logger logger = LoggerFactory.getLogger(StructureBackupManagerImpl.class);
  /**
   * Written as the root version attribute; the reader accepts any version beginning with "3.".
   */
  public static final String VERSION = "3.0";

  private final AOHelper myAO;
  private final RowManager myRowManager;
  private final IssueManager myIssueManager;
  private final HistoryRecorder myHistoryRecorder;
  private final ManualAdjustmentService myAdjustmentService;
  private final PerspectiveManager myPerspectiveManager;
  private final StructurePropertyService myStructurePropertyService;
  private final StructureItemPropertyManager myItemPropertyManager;
  private final StructureConfiguration myConfiguration;
  private final StructurePluginHelper myHelper;

  /**
   * All collaborators are kept for the lifetime of the manager and used by each backup operation.
   */
  public StructureBackupManagerImpl(AOHelper ao, RowManager rowManager, IssueManager issueManager, HistoryRecorder historyRecorder,
    ManualAdjustmentService adjustmentService, PerspectiveManager perspectiveManager, StructurePropertyService structurePropertyService,
    StructureItemPropertyManager itemPropertyManager, StructureConfiguration configuration, StructurePluginHelper helper)
  {
    myAO = ao;
    myRowManager = rowManager;
    myIssueManager = issueManager;
    myHistoryRecorder = historyRecorder;
    myAdjustmentService = adjustmentService;
    myPerspectiveManager = perspectiveManager;
    myStructurePropertyService = structurePropertyService;
    myItemPropertyManager = itemPropertyManager;
    myConfiguration = configuration;
    myHelper = helper;
  }

  @NotNull
  @Override
  public BackupOperation backup() {
    // Each call returns a new operation with its own file, flags and writer.
    return new Operation();
  }

  /**
   * Restores a backup of the 2.x format into this instance.
   *
   * @return the finished operation, with the restored structures and the problems met
   */
  @NotNull
  public RestoreOperationImpl2x restore(@NotNull File file) throws IOException {
    // The operation is created through the plug-in helper and run at once, so the object returned
    // has already finished.
    RestoreOperationImpl2x restore = myHelper.instantiate(RestoreOperationImpl2x.class);
    restore.run(file);
    return restore;
  }

  /**
   * Reads a backup to show what migrating it would meet, changing nothing.
   */
  @NotNull
  public MigratePreviewOperation migratePreview(@NotNull File file) throws IOException {
    // The preview is given the file and checks it before being returned.
    MigratePreviewOperation preview = myHelper.instantiate(MigratePreviewOperation.class).setFile(file);
    preview.readAndCheck();
    return preview;
  }

  private class Operation implements BackupOperation {
    /**
     * Must be set before getFinalFile or backup is called, since both read its name.
     */
    private File myFile;
    private boolean myUseZip;
    private boolean myBackupHistory;
    /**
     * Created in backup() and used by every write method until it is closed.
     */
    private XMLStreamWriter myWriter;

    @NotNull
    public BackupOperation setFile(@NotNull File file) {
      myFile = file;
      return this;
    }

    @NotNull
    public BackupOperation setUseZip(boolean useZip) {
      myUseZip = useZip;
      return this;
    }

    @NotNull
    public BackupOperation setBackupHistory(boolean backupHistory) {
      myBackupHistory = backupHistory;
      return this;
    }

    /**
     * The history of generic items is not kept by this version, so there is nothing to write.
     */
    @NotNull
    public BackupOperation setBackupGenericItemHistory(boolean backupGenericItemHistory) {
      return this;
    }

    /**
     * The apps' backup providers write nothing in this version, so the selection has no effect.
     */
    @NotNull
    public BackupOperation setBackupExtensions(@Nullable Set<String> pluginKeys) {
      return this;
    }

    @NotNull
    public File getFinalFile() {
      // The suffix check ignores case. For example, "backup.XML" without zip is used as is,
      // "backup" with zip becomes "backup.zip", and "backup.xml" with zip becomes
      // "backup.xml.zip".
      String name = myFile.getName();
      String extension = myUseZip ? ".zip" : ".xml";
      return name.toLowerCase(Locale.ROOT).endsWith(extension) ? myFile : new File(myFile.getParentFile(), name + extension);
    }

    public void backup() throws Exception {
      File file = getFinalFile();
      // The XML is written next to the target under a .tmp suffix, and the target is touched only
      // after writing succeeds.
      File temp = new File(file.getParentFile(), file.getName() + ".tmp");
      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
        OutputStream xml = out;
        if (myUseZip) {
          // With zip, the XML goes into a single entry named structure-backup.xml.
          ZipOutputStream zip = new ZipOutputStream(out);
          zip.putNextEntry(new ZipEntry("structure-backup.xml"));
          xml = zip;
        }
        myWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(xml, "UTF-8");
        write();
        myWriter.close();
        // Closing the outer stream does not pass through the zip stream, so finish() is what
        // writes the zip trailer before the file is closed.
        if (xml instanceof ZipOutputStream) ((ZipOutputStream) xml).finish();
      }
      // An existing target is deleted first, and a failed delete or rename ends the backup with an
      // IOException.
      if (file.exists() && !file.delete()) throw new IOException("cannot replace " + file);
      if (!temp.renameTo(file)) throw new IOException("cannot write " + file);
      logger.info("structure backup written to " + file);
    }

    private void write() throws XMLStreamException {
      // Sections are written in this order: properties, structures, synchronizers, favorites,
      // histories if asked, perspectives, structure properties, item properties, configuration and
      // dark features.
      myWriter.writeStartDocument("UTF-8", "1.0");
      myWriter.writeStartElement("structure-backup");
      myWriter.writeAttribute("version", VERSION);
      myWriter.writeStartElement("properties");
      for (PropertyAO p : myAO.find(PropertyAO.class)) property("property", p.getKey(), p.getValue(), null);
      myWriter.writeEndElement();
      // The same list is used again for the structure properties, so both sections cover the same
      // structures.
      List<StructureAO> structures = myAO.find(StructureAO.class);
      writeStructures(structures);
      writeSynchronizers();
      writeFavorites();
      if (myBackupHistory) writeHistories();
      myWriter.writeStartElement("perspectives");
      // The visitor cannot throw a checked exception, so a write failure is rethrown as an
      // IllegalStateException; it returns true after each perspective it writes.
      myPerspectiveManager.forAllPerspectives(p -> {
        try {
          myWriter.writeStartElement("perspective");
          myWriter.writeAttribute("id", String.valueOf(p.getId()));
          myWriter.writeCharacters(p.getSpec());
          myWriter.writeEndElement();
          return true;
        } catch (XMLStreamException e) {
          throw new IllegalStateException(e);
        }
      });
      myWriter.writeEndElement();
      myWriter.writeStartElement("structure-properties");
      for (StructureAO s : structures) {
        // Each key becomes a property element carrying the structure id; a null value becomes
        // empty text.
        for (String key : myStructurePropertyService.getAllKeys(s.getID())) {
          property("property", key, myStructurePropertyService.getString(s.getID(), key, null), String.valueOf(s.getID()));
        }
      }
      myWriter.writeEndElement();
      myWriter.writeStartElement("item-properties");
      for (Map.Entry<StructureItemPropertyManager.PropertyKey, String> e : myItemPropertyManager.getAllProperties().entrySet()) {
        myWriter.writeStartElement("property");
        myWriter.writeAttribute("structure", String.valueOf(e.getKey().getStructureId()));
        myWriter.writeAttribute("item", e.getKey().getItemId().toString());
        myWriter.writeAttribute("key", e.getKey().getPropertyName());
        myWriter.writeCharacters(e.getValue());
        myWriter.writeEndElement();
      }
      myWriter.writeEndElement();
      writeConfiguration();
      myWriter.writeStartElement("dark-features");
      // Only keys with a non-empty value are written.
      for (String key : DarkFeaturesHelper.listKeys()) {
        String value = DarkFeatures.getApplicationProperty(key);
        if (value != null && !value.isEmpty()) property("property", key, value, null);
      }
      myWriter.writeEndElement();
      myWriter.writeEndElement();
      myWriter.writeEndDocument();
    }

    /**
     * The structure attribute is written before key and only when given; a null value still
     * produces the element, with empty text.
     */
    private void property(String tag, String key, @Nullable String value, @Nullable String structure) throws XMLStreamException {
      myWriter.writeStartElement(tag);
      if (structure != null) myWriter.writeAttribute("structure", structure);
      myWriter.writeAttribute("key", key);
      myWriter.writeCharacters(value == null ? "" : value);
      myWriter.writeEndElement();
    }

    private void text(String tag, @Nullable String value) throws XMLStreamException {
      myWriter.writeStartElement(tag);
      myWriter.writeCharacters(value == null ? "" : value);
      myWriter.writeEndElement();
    }

    private void writeStructures(List<StructureAO> structures) throws XMLStreamException {
      myWriter.writeStartElement("structures");
      for (StructureAO s : structures) {
        myWriter.writeStartElement("structure");
        myWriter.writeAttribute("id", String.valueOf(s.getID()));
        myWriter.writeAttribute("archived", String.valueOf(s.isArchived()));
        text("name", s.getName());
        text("description", s.getDescription());
        if (s.getOwner() != null) user("owner", s.getOwner());
        // When the stored permissions decode to null, an empty permissions element is still
        // written.
        V2StructurePermissions permissions = V2StructurePermissions.decodePermissionsPre60(s.getPermissionJSON());
        writePermissions(permissions == null || permissions.getPermissions() == null ? Collections.emptyList() : permissions.getPermissions());
        // A structure without a stored forest gets an empty forest element, and so does one whose
        // forest fails to decode; that failure is logged.
        ForestAO forest = myAO.get(ForestAO.class, s.getID());
        myWriter.writeStartElement("forest");
        if (forest != null) {
          try {
            writeItems(Encoder.decodeForest(forest.getForest()), true);
          } catch (IOException e) {
            logger.warn("cannot read the forest of structure " + s.getID() + ", it is left out", e);
          }
        }
        myWriter.writeEndElement();
        ManualAdjustments adjustments = myAdjustmentService.getAdjustments(s.getID());
        // The adjustments element appears only when there is at least one adjustment, and it
        // carries the version and JSON text that readManualAdjustments expects.
        if (adjustments != null && !adjustments.getAdjustments().isEmpty()) {
          myWriter.writeStartElement("adjustments");
          myWriter.writeAttribute("version", String.valueOf(adjustments.getVersion()));
          myWriter.writeCharacters(AdjustmentSerializer.toJson(adjustments));
          myWriter.writeEndElement();
        }
        myWriter.writeEndElement();
      }
      myWriter.writeEndElement();
    }

    private void user(String tag, String userKey) throws XMLStreamException {
      myWriter.writeStartElement(tag);
      myWriter.writeAttribute("key", userKey);
      myWriter.writeEndElement();
    }

    private void writePermissions(List<PermissionRule> rules) throws XMLStreamException {
      myWriter.writeStartElement("permissions");
      for (PermissionRule rule : rules) {
        myWriter.writeStartElement("rule");
        // An ApplyStructure rule writes only an apply attribute and a SetLevel rule writes a level
        // and a subject; any other rule leaves an empty rule element.
        if (rule instanceof PermissionRule.ApplyStructure) {
          myWriter.writeAttribute("apply", String.valueOf(((PermissionRule.ApplyStructure) rule).getStructureId()));
        } else if (rule instanceof PermissionRule.SetLevel) {
          PermissionRule.SetLevel setLevel = (PermissionRule.SetLevel) rule;
          myWriter.writeAttribute("level", String.valueOf(setLevel.getLevel().getSerial()));
          writeSubject(setLevel.getSubject());
        }
        myWriter.writeEndElement();
      }
      myWriter.writeEndElement();
    }

    private void writeSubject(PermissionSubject subject) throws XMLStreamException {
      myWriter.writeStartElement("subject");
      if (subject instanceof PermissionSubject.Anyone) {
        myWriter.writeAttribute("anyone", "true");
      } else if (subject instanceof PermissionSubject.JiraUser) {
        user("user", ((PermissionSubject.JiraUser) subject).getUserKey());
      } else if (subject instanceof PermissionSubject.JiraGroup) {
        myWriter.writeStartElement("group");
        myWriter.writeAttribute("name", ((PermissionSubject.JiraGroup) subject).getGroupName());
        myWriter.writeEndElement();
      } else if (subject instanceof PermissionSubject.ProjectRole) {
        PermissionSubject.ProjectRole role = (PermissionSubject.ProjectRole) subject;
        myWriter.writeStartElement("role");
        myWriter.writeAttribute("id", String.valueOf(role.getRoleId()));
        myWriter.writeEndElement();
        // The project element is written only for a positive project id.
        if (role.getProjectId() > 0) {
          myWriter.writeStartElement("project");
          myWriter.writeAttribute("id", String.valueOf(role.getProjectId()));
          myWriter.writeEndElement();
        }
      }
      myWriter.writeEndElement();
    }

    /**
     * Writes the items of the rows, nested by depth, or one after another when not nested.
     */
    private void writeItems(Forest forest, boolean nested) throws XMLStreamException {
      // Counts open elements. Before each row, it closes elements until the count equals the row's
      // depth. With depths 0, 1, 1, 0, the second row nests in the first, the third closes the
      // second, and the fourth closes two. When rows are not nested every depth is 0, so each
      // element closes before the next one opens.
      int open = 0;
      for (int i = 0; i < forest.size(); i++) {
        int depth = nested ? forest.getDepth(i) : 0;
        for (; open > depth; open--) myWriter.writeEndElement();
        ItemIdentity item;
        try {
          // A row that cannot be looked up is written as the missing item, so the rest of the
          // forest is still written.
          item = myRowManager.getRow(forest.getRow(i)).getItemId();
        } catch (RuntimeException e) {
          item = CoreIdentities.MISSING_ITEM;
        }
        String tag = BackupUtil.getTagNameForId(item);
        myWriter.writeStartElement(tag);
        // Only the generic item tag needs the type attribute, matching how readItemIdentity takes
        // the type from the tag.
        if (tag.equals("item")) myWriter.writeAttribute("type", item.getItemType());
        if (item.isStringId()) myWriter.writeAttribute("sid", item.getStringId());
        else myWriter.writeAttribute("id", String.valueOf(item.getLongId()));
        // Issues also get their current key when the issue still exists; the reader collects
        // project keys from that attribute.
        if (CoreIdentities.isIssue(item)) {
          Issue issue = myIssueManager.getIssueObject(item.getLongId());
          if (issue != null) myWriter.writeAttribute("key", issue.getKey());
        }
        open++;
      }
      for (; open > 0; open--) myWriter.writeEndElement();
    }

    private void writeRows(String tag, @Nullable LongList rows) throws XMLStreamException {
      if (rows == null) return;
      myWriter.writeStartElement(tag);
      // The rows are turned into a forest with every depth 0, so they are written flat.
      writeItems(new com.almworks.jira.structure.api.forest.raw.ArrayForest(rows, new com.almworks.integers.IntArray(new int[rows.size()])), false);
      myWriter.writeEndElement();
    }

    private void writeSynchronizers() throws XMLStreamException {
      myWriter.writeStartElement("synchronizers");
      for (SyncInstanceAO s : myAO.find(SyncInstanceAO.class)) {
        myWriter.writeStartElement("synchronizer");
        myWriter.writeAttribute("id", String.valueOf(s.getID()));
        myWriter.writeAttribute("structure", String.valueOf(s.getStructureId()));
        myWriter.writeAttribute("module", s.getModuleKey());
        myWriter.writeAttribute("autosync", String.valueOf(s.isEnabled()));
        if (s.getOwner() != null) user("user", s.getOwner());
        // The parameters element appears only when parameters are stored.
        if (s.getParameters() != null) text("parameters", s.getParameters());
        myWriter.writeEndElement();
      }
      myWriter.writeEndElement();
    }

    private void writeFavorites() throws XMLStreamException {
      // Grouped by user key in sorted order, with each user's structure ids joined by commas, for
      // example "10,12".
      Map<String, StringJoiner> favorites = new TreeMap<>();
      for (FavoriteStructuresAO f : myAO.find(FavoriteStructuresAO.class)) {
        favorites.computeIfAbsent(f.getUserKey(), k -> new StringJoiner(",")).add(String.valueOf(f.getStructureId()));
      }
      myWriter.writeStartElement("favorites");
      for (Map.Entry<String, StringJoiner> e : favorites.entrySet()) {
        myWriter.writeStartElement("favorite");
        myWriter.writeAttribute("user", e.getKey());
        myWriter.writeCharacters(e.getValue().toString());
        myWriter.writeEndElement();
      }
      myWriter.writeEndElement();
    }

    private void writeHistories() throws XMLStreamException {
      Map<Long, List<HistoryRecorder.Entry>> byStructure = new TreeMap<>();
      // A query with every field null is passed to fetch the history entries, which are grouped by
      // structure.
      for (HistoryEntry entry : myHistoryRecorder.getEntries(new HistoryQuery(null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null)))
      {
        HistoryRecorder.Entry e = (HistoryRecorder.Entry) entry;
        byStructure.computeIfAbsent(e.getStructureId(), k -> new ArrayList<>()).add(e);
      }
      myWriter.writeStartElement("histories");
      for (Map.Entry<Long, List<HistoryRecorder.Entry>> s : byStructure.entrySet()) {
        myWriter.writeStartElement("history");
        myWriter.writeAttribute("structure", String.valueOf(s.getKey()));
        // Structures come out in id order from the TreeMap, and their entries in ascending
        // version.
        s.getValue().sort(Comparator.comparingInt(HistoryRecorder.Entry::getVersion));
        for (HistoryRecorder.Entry e : s.getValue()) {
          myWriter.writeStartElement("entry");
          myWriter.writeAttribute("version", String.valueOf(e.getVersion()));
          text("timestamp", String.valueOf(e.getTimestamp()));
          if (e.getUserKey() != null) text("user", e.getUserKey());
          if (e.getSynchronizer() != null) text("synchronizer", String.valueOf(e.getSynchronizer()));
          for (HistoryEntry.Change c : e.getChanges()) {
            HistoryRecorder.ChangeRecord change = (HistoryRecorder.ChangeRecord) c;
            myWriter.writeStartElement("change");
            myWriter.writeAttribute("operation", change.getOperation().name());
            // Direction 0 is omitted, which the reader reads back as 0.
            if (change.getDirection() != 0) myWriter.writeAttribute("direction", String.valueOf(change.getDirection()));
            myWriter.writeStartElement("forest");
            writeItems(change.getForest(), true);
            myWriter.writeEndElement();
            // An empty pathFrom is omitted like a null one; the other lists are omitted only when
            // null.
            writeRows("pathFrom", change.getPathFrom().isEmpty() ? null : change.getPathFrom());
            writeRows("afterFrom", change.getAfterFrom());
            writeRows("pathTo", change.getPathTo());
            writeRows("afterTo", change.getAfterTo());
            writeRows("originalRows", change.getOriginalRows());
            myWriter.writeEndElement();
          }
          myWriter.writeEndElement();
        }
        myWriter.writeEndElement();
      }
      myWriter.writeEndElement();
    }

    private void writeConfiguration() throws XMLStreamException {
      myWriter.writeStartElement("configuration");
      myWriter.writeStartElement("enabled-projects");
      // The all flag and each picked project id are written in the form readConfiguration reads
      // back.
      myWriter.writeAttribute("all", String.valueOf(myConfiguration.isEnabledForAllProjects()));
      for (LongIterator it : myConfiguration.getPickedProjectIds()) {
        myWriter.writeStartElement("project");
        myWriter.writeAttribute("id", String.valueOf(it.value()));
        myWriter.writeEndElement();
      }
      myWriter.writeEndElement();
      myWriter.writeEndElement();
    }
  }
}
