/*
 * Reads a 3.x backup by overriding the section readers of BackupXMLReader. Each section is read by
 * an anonymous SectionReader that visits the section's child elements, gathers values into local
 * lists or one-element arrays, and passes the result to the callback. Items met in forests are
 * resolved through the callback once, and the result is kept in myResolvedItems. Item properties,
 * generic item history and extensions look items up in that map. An item not yet seen in a forest
 * passes through unchanged, so those sections get mapped identities only when they come after the
 * forests in the file.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.backup.BackupReader;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentSerializer;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perspective.PerspectiveBean;
import com.atlassian.jira.issue.IssueKey;
import javolution.text.CharArray;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import java.io.File;
import java.text.ParseException;
import java.util.*;

/**
 * Reads backups of the current format: root "structure-backup", version 3.x. Forests hold items
 * of any type, nested by depth; tags such as "issue" or "folder" name the type, the tag "item"
 * names it in its "type" attribute. An item has a numeric "id" or a string "sid".
 */
public class BackupXMLReader3x extends BackupXMLReader {
  /**
   * Source of the backup providers, grouped by app key, that receive each extension element in
   * readExtensions.
   */
  private final ExtensionService myExtensionService;
  /** Every item read so far, as it was in the file, to what it resolved to. */
  private final Map<ItemIdentity, ItemIdentity> myResolvedItems = new HashMap<>();

  /**
   * The file, callback, logger and resolver go to the base reader, which provides myCallback,
   * myItemResolver and myTempRowId used below.
   */
  public BackupXMLReader3x(File file, BackupXMLReaderCallback callback, @Nullable Logger logger, ItemResolver itemResolver,
    ExtensionService extensionService)
  {
    super(file, callback, logger, itemResolver);
    myExtensionService = extensionService;
  }

  @Override
  public String toString() {
    return "[Backup XML Reader (3.x)]";
  }

  @Override
  protected void validateRootTag(XMLStreamReader reader) throws XMLStreamException {
    // The root element must be named structure-backup, or the file is rejected before any section
    // is read.
    if (!reader.getLocalName().equals("structure-backup")) throw new XMLStreamException("the xml file is of unknown format");
    CharArray version = getMandatoryAttribute(reader, "version");
    // Only the prefix is checked, so "3.0" and "3.5" are accepted while "2.1" or a missing version
    // attribute end the read with an XMLStreamException.
    if (!version.toString().startsWith("3.")) throw new XMLStreamException("unsupported backup file version " + version);
  }

  /**
   * Builds a forest from nested item tags: each item tag opens a row whose depth is the number of
   * item tags still open around it. For example, issue containing folder, followed by a sibling
   * issue, gives depths 0, 1, 0. Rows get fresh negative ids from myTempRowId, and each row's item
   * is resolved through resolve().
   */
  @Override
  protected ItemForest readItemForest(XMLStreamReader reader, String elementTag, long structureId, @Nullable Set<String> projectKeys,
    ItemIdentitySet invalidItems) throws XMLStreamException
  {
    LongArray rowIds = new LongArray();
    IntArray depths = new IntArray();
    Map<Long, StructureRow> rowMap = new HashMap<>();
    new SectionReader(elementTag, reader) {
      // Count of item elements currently open; element raises it after using it and endElement
      // lowers it.
      int myDepth = 0;

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        // Other tags are skipped here and also in endElement, so they never change the depth.
        if (!BackupUtil.isItemTagName(name)) return;
        ItemIdentity item = readItemIdentity(name, reader);
        Map<String, String> data = new HashMap<>();
        CharArray key = reader.getAttributeValue(null, "key");
        if (key != null) {
          data.put("key", key.toString());
          // The project part of an issue key such as "PRJ-12" is collected only when a set was
          // passed; readChange passes null, so history forests add no project keys.
          String projectKey = IssueKey.from(key.toString()).getProjectKey();
          if (projectKeys != null && projectKey != null) projectKeys.add(projectKey);
        }
        // Post-decrement, so each row in the whole read gets a distinct temporary id below the
        // previous one.
        long rowId = myTempRowId--;
        rowIds.add(rowId);
        // The depth is recorded before the increment, so a top-level item gets 0.
        depths.add(myDepth++);
        rowMap.put(rowId, SimpleRow.create(rowId, resolve(item, data, invalidItems), 0, myItemResolver));
      }

      @Override
      protected void endElement(CharArray name, XMLStreamReader reader) {
        if (BackupUtil.isItemTagName(name)) myDepth--;
      }
    }.read();
    // The row ids and depths become the raw forest, and rowMap supplies the StructureRow of each
    // row id.
    return ImmutableItemForest.of(new ArrayForest(rowIds, depths, true), rowMap);
  }

  @NotNull
  private ItemIdentity readItemIdentity(CharArray tag, XMLStreamReader reader) throws XMLStreamException {
    String type = BackupUtil.getTypeForTagName(tag);
    if (type == null) type = getMandatoryAttribute(reader, "type").toString();
    CharArray sid = reader.getAttributeValue(null, "sid");
    return sid != null ? ItemIdentity.stringId(type, sid.toString()) : ItemIdentity.longId(type, getMandatoryLongAttribute(reader, "id"));
  }

  /**
   * Asks the callback only the first time an identity is seen. The answer is cached even when it
   * is null, which is why containsKey is used instead of a null check on get. The warning for an
   * unresolved item is added once, but every occurrence is put into invalidItems. An unresolved
   * item is kept as it was or replaced by MISSING_ITEM, depending on the callback.
   */
  private ItemIdentity resolve(ItemIdentity item, Map<String, String> data, ItemIdentitySet invalidItems) {
    ItemIdentity resolved = myResolvedItems.containsKey(item) ? myResolvedItems.get(item) : myCallback.resolveItem(item, data);
    if (!myResolvedItems.containsKey(item)) {
      myResolvedItems.put(item, resolved);
      if (resolved == null) addInvalidItemMessage(item, data);
    }
    if (resolved != null) return resolved;
    invalidItems.add(item);
    return myCallback.keepUnresolvedItems() ? item : CoreIdentities.MISSING_ITEM;
  }

  @Nullable
  @Override
  protected ItemHistoryEntry readHistoryEntry(long structureId, XMLStreamReader reader, int prevVersion, ItemIdentitySet invalidItems)
    throws XMLStreamException
  {
    // The entry's own version attribute is mandatory; prevVersion is supplied by the caller.
    int version = getMandatoryIntAttribute(reader, "version");
    // One-element arrays let the anonymous reader store values in locals that must stay
    // effectively final.
    long[] timestamp = {0};
    String[] userKey = {null};
    long[] synchronizer = {0};
    List<ItemHistoryChange> changes = new ArrayList<>();
    new SectionReader("entry", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        // Child tags other than these four are ignored, and a repeated tag overwrites the earlier
        // value; each change element adds a change.
        if (name.equals("timestamp")) timestamp[0] = readTimestamp(reader);
        else if (name.equals("user")) userKey[0] = reader.getElementText().toString();
        else if (name.equals("synchronizer")) synchronizer[0] = readLong(reader);
        else if (name.equals("change")) changes.add(readChange(structureId, reader, invalidItems));
      }
    }.read();
    return new ItemHistoryEntry(structureId, version, prevVersion, timestamp[0], userKey[0], synchronizer[0], changes);
  }

  private ItemHistoryChange readChange(long structureId, XMLStreamReader reader, ItemIdentitySet invalidItems) throws XMLStreamException {
    HistoryEntry.Operation operation;
    try {
      // The attribute is upper-cased with a locale-independent rule before matching the enum, so
      // "move" matches MOVE. An unknown name becomes an XMLStreamException carrying the position
      // in the file.
      operation = HistoryEntry.Operation.valueOf(getMandatoryAttribute(reader, "operation").toString().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new XMLStreamException("unknown operation", reader.getLocation());
    }
    // An absent direction means 0; a present one must parse as an int.
    int direction = reader.getAttributeValue(null, "direction") == null ? 0 : getMandatoryIntAttribute(reader, "direction");
    Map<String, ItemForest> parts = new HashMap<>();
    new SectionReader("change", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        String tag = name.toString();
        // Every child is stored under its tag name, and a repeated tag replaces the earlier part.
        // The forest child is read as a nested forest without project-key collection, and any
        // other child is read as a flat item list.
        parts.put(tag, tag.equals("forest") ? readItemForest(reader, tag, structureId, null, invalidItems)
          : readItemList(reader, tag, structureId, invalidItems));
      }
    }.read();
    // A change without a forest gets the empty forest, while the other parts stay null when their
    // tag is absent.
    ItemForest forest = parts.getOrDefault("forest", ImmutableItemForest.EMPTY);
    return new ItemHistoryChange(operation, forest, parts.get("pathFrom"), parts.get("afterFrom"), parts.get("pathTo"),
      parts.get("afterTo"), direction, parts.get("originalRows"));
  }

  @Nullable
  @Override
  protected UserReference readOwner2(@NotNull XMLStreamReader reader) {
    // Any failure while reading the owner's user reference yields no owner instead of failing the
    // whole backup.
    try {
      return readUserReference(reader);
    } catch (XMLStreamException e) {
      return null;
    }
  }

  @Nullable
  @Override
  protected List<EntityPermission> readPermissions2(@NotNull XMLStreamReader reader) throws XMLStreamException {
    // Each rule may carry a level, an apply structure id, both or neither; attributes that are
    // absent stay null. Only the last subject element inside a rule is kept.
    List<EntityPermission> r = new ArrayList<>();
    new SectionReader("permissions", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("rule")) return;
        CharArray level = reader.getAttributeValue(null, "level");
        CharArray apply = reader.getAttributeValue(null, "apply");
        SubjectReference[] subject = {null};
        new SectionReader("rule", reader) {
          @Override
          protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
            if (name.equals("subject")) subject[0] = readSubject(reader);
          }
        }.read();
        r.add(new EntityPermission(subject[0], level == null ? null : level.toInt(), apply == null ? null : apply.toLong()));
      }
    }.read();
    return r;
  }

  /**
   * Reads {@code <subject anyone="true"/>} or a subject with a user, group, or role (and project) inside.
   */
  private SubjectReference readSubject(XMLStreamReader reader) throws XMLStreamException {
    // Several of user, group, role and project may be set at once; the group needs a name
    // attribute, while role and project attributes are optional.
    boolean anyone = booleanAttribute(reader, "anyone");
    UserReference[] user = {null};
    String[] group = {null};
    RoleReference[] role = {null};
    ProjectReference[] project = {null};
    new SectionReader("subject", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("user")) user[0] = readUserReference(reader);
        else if (name.equals("group")) group[0] = getMandatoryAttribute(reader, "name").toString();
        else if (name.equals("role")) role[0] = new RoleReference(longAttribute(reader, "id"), stringAttribute(reader, "name"));
        else if (name.equals("project")) project[0] = readProject(reader);
      }
    }.read();
    return new SubjectReference(anyone, user[0], group[0], role[0], project[0]);
  }

  /**
   * All three attributes are optional and become null when absent.
   */
  private static ProjectReference readProject(XMLStreamReader reader) {
    return new ProjectReference(longAttribute(reader, "id"), stringAttribute(reader, "key"), stringAttribute(reader, "name"));
  }

  @Nullable
  private static Long longAttribute(XMLStreamReader reader, String name) {
    CharArray value = reader.getAttributeValue(null, name);
    // An absent attribute gives null; a present one must parse as a number.
    return value == null ? null : value.toLong();
  }

  @Nullable
  private static String stringAttribute(XMLStreamReader reader, String name) {
    CharArray value = reader.getAttributeValue(null, name);
    return value == null ? null : value.toString();
  }

  @Nullable
  @Override
  protected ManualAdjustments readManualAdjustments(XMLStreamReader reader, long structureId, Set<String> projectKeys,
    ItemIdentitySet invalidItems) throws XMLStreamException
  {
    // The mandatory version and the JSON text of the element are handed to AdjustmentSerializer.
    int version = getMandatoryIntAttribute(reader, "version");
    return AdjustmentSerializer.fromJson(version, reader.getElementText().toString());
  }

  @Override
  protected void readPerspectives(XMLStreamReader reader) throws XMLStreamException {
    List<PerspectiveBean> r = new ArrayList<>();
    new SectionReader("perspectives", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        // A perspective needs an id attribute, and its spec is the element's text.
        if (name.equals("perspective")) r.add(new PerspectiveBean(getMandatoryLongAttribute(reader, "id"), reader.getElementText().toString()));
      }
    }.read();
    myCallback.processPerspectives(r);
  }

  @Override
  protected void readStructureItemProperties(XMLStreamReader reader) throws XMLStreamException {
    List<StructureItemPropertyBean> r = new ArrayList<>();
    new SectionReader("item-properties", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("property")) return;
        // The structure, key and item attributes are all mandatory; the item is parsed from its
        // text form, and a parse failure becomes an XMLStreamException with the file position.
        long structureId = getMandatoryLongAttribute(reader, "structure");
        String key = getMandatoryAttribute(reader, "key").toString();
        ItemIdentity item;
        try {
          item = ItemIdentity.parse(getMandatoryAttribute(reader, "item").toString());
        } catch (ParseException e) {
          throw new XMLStreamException("bad item id", reader.getLocation());
        }
        // An item resolved to null by an earlier forest is dropped below; an item never seen in a
        // forest is kept as written.
        ItemIdentity resolved = myResolvedItems.getOrDefault(item, item);
        String value = reader.getElementText().toString();
        if (resolved != null) r.add(new StructureItemPropertyBean(structureId, resolved, key, value));
      }
    }.read();
    myCallback.processStructureItemProperties(r);
  }

  @Override
  protected void readConfiguration(XMLStreamReader reader) throws XMLStreamException {
    ConfigurationBean r = new ConfigurationBean();
    new SectionReader("configuration", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("enabled-projects")) {
          EnabledProjects projects = new EnabledProjects();
          CharArray all = reader.getAttributeValue(null, "all");
          projects.all = all == null ? null : all.toBoolean();
          new SectionReader("enabled-projects", reader) {
            @Override
            protected void element(CharArray name, XMLStreamReader reader) {
              if (name.equals("project")) projects.projects.add(readProject(reader));
            }
          }.read();
          r.enabledProjects = projects;
        } else if (name.equals("permission")) {
          PluginPermission permission = new PluginPermission(getMandatoryAttribute(reader, "name").toString());
          CharArray anyone = reader.getAttributeValue(null, "anyone");
          permission.enabledForAnyone = anyone == null ? null : anyone.toBoolean();
          new SectionReader("permission", reader) {
            @Override
            protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
              if (name.equals("subject")) permission.subjects.add(readSubject(reader));
            }
          }.read();
          r.permissions.add(permission);
        }
      }
    }.read();
    myCallback.processConfiguration(r);
  }

  @Override
  protected void readAttributeSettings(XMLStreamReader reader) throws XMLStreamException {
    // The LinkedHashSet keeps specs in file order and drops duplicates; a spec whose JSON gives
    // null is skipped.
    int mode = getMandatoryIntAttribute(reader, "mode");
    Set<RestAttributeSpec> specs = new LinkedHashSet<>();
    new SectionReader("attribute-settings", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("spec")) return;
        RestAttributeSpec spec = StructureUtil.fromJson(reader.getElementText().toString(), RestAttributeSpec.class);
        if (spec != null) specs.add(spec);
      }
    }.read();
    myCallback.processAttributeSensitivitySettings(mode, specs);
  }

  @Override
  protected void readDarkFeatures(XMLStreamReader reader) throws XMLStreamException {
    // The dark-features section is read as key/value properties by the base reader.
    myCallback.processDarkFeatures(readProperties(reader, "dark-features"));
  }

  /**
   * Each {@code <extension key="app">} goes to the backup providers of the app, which read it
   * through its attributes; the rest of the element is skipped.
   */
  @Override
  protected void readExtensions(XMLStreamReader reader) throws XMLStreamException {
    new SectionReader("extensions", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("extension")) return;
        // The reader answers attribute lookups against the current extension element, so it gives
        // meaningful values only while processExtensionData runs for that element.
        BackupReader backupReader = attribute -> {
          CharArray value = reader.getAttributeValue(null, attribute);
          return value == null ? null : value.toString();
        };
        CharArray key = reader.getAttributeValue(null, "key");
        List<StructureBackupProvider> providers = key == null ? null
          : myExtensionService.getStructureBackupProviders().getProvidersByApp().get(key.toString());
        // An extension without a key, or for an app with no providers, is still reported once,
        // with a null provider.
        if (providers == null || providers.isEmpty()) {
          myCallback.processExtensionData(null, backupReader, Collections.unmodifiableMap(myResolvedItems));
        } else {
          for (StructureBackupProvider provider : providers) {
            // Every provider of the app is called in turn, each with a read-only view of the
            // resolved-item map.
            myCallback.processExtensionData(provider, backupReader, Collections.unmodifiableMap(myResolvedItems));
          }
        }
        // Whatever the extension element holds is skipped, so nested content never reaches the
        // outer section reader.
        skipThisElement();
      }
    }.read();
  }

  @Override
  protected void readNotes(XMLStreamReader reader) throws XMLStreamException {
    List<Note> r = new ArrayList<>();
    new SectionReader("notes", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("note")) return;
        // The id and created attributes are required, while name, scheme and archived are
        // optional.
        r.add(Note.builder().setId(getMandatoryAttribute(reader, "id").toString()).setName(stringAttribute(reader, "name"))
          .setPermissionScheme(stringAttribute(reader, "scheme")).setCreated(getMandatoryLongAttribute(reader, "created"))
          .setArchived(booleanAttribute(reader, "archived")).build());
      }
    }.read();
    myCallback.processNotes(r);
  }

  /**
   * The callback has nothing to take the fields of structures, so the section is passed over.
   */
  @Override
  protected void readStructureFields(XMLStreamReader reader) throws XMLStreamException {
    // The Skipper consumes the section so that reading can continue after it.
    new SectionReader.Skipper("structure-fields", reader).read();
  }

  /**
   * Reads {@code <record item="type/id" structure="1" author="key" timestamp="ms" create="true">}
   * with {@code <new name="" description="">params</new>} and maybe {@code <old>}.
   */
  @Override
  protected void readGenericItemHistory(XMLStreamReader reader) throws XMLStreamException {
    List<GenericItemHistoryRecord> r = new ArrayList<>();
    Set<Long> structures = new LinkedHashSet<>();
    new SectionReader("generic-item-history", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("record")) return;
        ItemIdentity item;
        try {
          item = ItemIdentity.parse(getMandatoryAttribute(reader, "item").toString());
        } catch (ParseException e) {
          throw new XMLStreamException("bad item id", reader.getLocation());
        }
        // The record's item is mapped through the identities resolved from the forests, or kept as
        // written if none was seen.
        ItemIdentity resolved = myResolvedItems.getOrDefault(item, item);
        long structureId = getMandatoryLongAttribute(reader, "structure");
        String author = stringAttribute(reader, "author");
        long timestamp = getMandatoryLongAttribute(reader, "timestamp");
        boolean create = booleanAttribute(reader, "create");
        // Slot 0 holds the new state and slot 1 the old state.
        GenericItem[] items = new GenericItem[2];
        new SectionReader("record", reader) {
          @Override
          protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
            if (!name.equals("new") && !name.equals("old")) return;
            String itemName = stringAttribute(reader, "name");
            String description = stringAttribute(reader, "description");
            Map<String, Object> params = StructureUtil.fromJson(reader.getElementText().toString());
            try {
              // A StructureException only logs a warning and leaves that slot null.
              items[name.equals("new") ? 0 : 1] = myCallback.getResolvedGenericItem(structureId, resolved, itemName, description, params);
            } catch (StructureException e) {
              logWarn(this + ": cannot restore generic item " + item + ": " + e.getMessage());
            }
          }
        }.read();
        // A record is kept only when its item resolved and its new state was restored; the
        // structure id is then remembered in first-seen order.
        if (resolved != null && items[0] != null) {
          r.add(new GenericItemHistoryRecord(null, resolved, items[0], items[1], author, timestamp, create));
          structures.add(structureId);
        }
      }
    }.read();
    myCallback.processGenericItemHistory(r, structures);
    // Field resolution is requested only after all records have been passed to the callback.
    myCallback.resolveGenericItemFields();
  }
}
