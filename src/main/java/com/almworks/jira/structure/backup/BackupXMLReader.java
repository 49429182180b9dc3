/*
 * Reads a backup file, plain or zipped XML, and passes its top-level sections to a
 * BackupXMLReaderCallback as it meets them. read() opens the stream through withReader, moves to
 * the root element and lets the subclass validate it. It then dispatches each child of the root,
 * by its local name, in readSection to a reader for that section; unknown sections and sections
 * turned off by the setters are skipped. Section readers build the plain data objects declared as
 * nested classes and hand them to the callback, so the callback sees sections in file order.
 * Forests, history entries, owners, permissions and several whole sections are read by abstract
 * methods the format subclass supplies.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.structure.StructureBean;
import javolution.text.CharArray;
import javolution.xml.stream.XMLInputFactory;
import javolution.xml.stream.XMLStreamConstants;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import java.io.*;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a backup file (XML, possibly zipped) and hands its sections to the callback one by one.
 * The sections every format shares are read here; the parts whose form differs between format
 * versions are read by the subclass of the version. Sections may be left out by the settings.
 */
public abstract class BackupXMLReader {
  /**
   * Pattern for text timestamps in readTimestamp: date and time joined by a literal T, then
   * milliseconds and a numeric zone offset such as +0100.
   */
  private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  /**
   * Opened anew by each withReader call, so checkBackupFile and read each read the file from its
   * first byte.
   */
  protected final File myFile;
  protected final BackupXMLReaderCallback myCallback;
  /**
   * When null, progress and logWarn do nothing.
   */
  @Nullable
  protected final Logger myLogger;
  protected final ItemResolver myItemResolver;
  /** Rows read from the file get temporary ids, counting down from -1. */
  protected long myTempRowId = -1;
  /** Old formats name users by name rather than by key. */
  protected boolean myUsersAsUserNames;

  /**
   * All flags start false. Unless a setter is called, the synchronizers, histories,
   * generic-item-history and configuration sections are skipped unread, and structure permissions
   * and manual adjustments are parsed but dropped.
   */
  private boolean myReadPermissions;
  private boolean myReadSynchronizers;
  private boolean myReadHistories;
  private boolean myReadGenericItemHistory;
  private boolean myReadManualAdjustments;
  private boolean myReadConfiguration;
  /**
   * Time in milliseconds of the last logged progress message; starting at zero lets the first
   * unforced call log.
   */
  private long myLastProgress;

  protected BackupXMLReader(File file, BackupXMLReaderCallback callback, @Nullable Logger logger, ItemResolver itemResolver) {
    myFile = file;
    myCallback = callback;
    myLogger = logger;
    myItemResolver = itemResolver;
  }

  /**
   * Like the other setters, takes effect only if called before read(), because readSection and
   * readStructure check the flags while reading.
   */
  public void setReadPermissions(boolean readPermissions) {
    myReadPermissions = readPermissions;
  }

  public void setReadSynchronizers(boolean readSynchronizers) {
    myReadSynchronizers = readSynchronizers;
  }

  public void setReadHistories(boolean readHistories) {
    myReadHistories = readHistories;
  }

  public void setReadGenericItemHistory(boolean readGenericItemHistory) {
    myReadGenericItemHistory = readGenericItemHistory;
  }

  public void setReadManualAdjustments(boolean readManualAdjustments) {
    myReadManualAdjustments = readManualAdjustments;
  }

  public void setReadConfiguration(boolean readConfiguration) {
    myReadConfiguration = readConfiguration;
  }

  /**
   * Checks that the file is a backup of a format this reader knows, reading only its root element.
   */
  public void checkBackupFile() throws IOException {
    withReader(reader -> {
      // Stops at the first start element, which is the root, past any prolog, comments or
      // whitespace; the callback is never called here.
      nextStart(reader);
      validateRootTag(reader);
    });
  }

  public void read() throws IOException {
    withReader(reader -> {
      // Validation comes before beforeRead, so a file of an unknown format fails without the
      // callback being notified at all.
      nextStart(reader);
      validateRootTag(reader);
      myCallback.beforeRead();
      // The root's own name comes from the reader, so whatever name validateRootTag accepted is
      // the element walked here. Each child goes to readSection with this SectionReader as parent,
      // so readSection can ask it to skip what it doesn't handle.
      new SectionReader(reader.getLocalName().toString(), reader) {
        @Override
        protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
          readSection(name, reader, this);
        }
      }.read();
      // Reached only when every section was read without an exception; a failure leaves afterRead
      // uncalled and surfaces from withReader as an IOException.
      myCallback.afterRead();
    });
  }

  /**
   * Unlike the standard functional interfaces, lets the lambdas in checkBackupFile and read throw
   * XMLStreamException, which withReader then converts.
   */
  private interface ReaderAction {
    void run(XMLStreamReader reader) throws XMLStreamException;
  }

  /**
   * The reader is closed in the finally block and the stream by try-with-resources, whether the
   * action succeeds or fails. IOExceptions from open pass through as they are; XML errors become
   * IOExceptions whose message starts with this reader's toString.
   */
  private void withReader(ReaderAction action) throws IOException {
    try (InputStream in = open()) {
      XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
      try {
        action.run(reader);
      } finally {
        reader.close();
      }
    } catch (XMLStreamException e) {
      throw new IOException(this + ": " + e.getMessage(), e);
    }
  }

  /**
   * A zip file is read from its first entry.
   */
  private InputStream open() throws IOException {
    // The buffering is what makes mark and reset available for the format check below.
    InputStream in = new BufferedInputStream(new FileInputStream(myFile));
    // The limit of 4 is more than the at most two bytes read before reset, so the mark stays
    // valid.
    in.mark(4);
    // A zip file begins with the letters PK. The && stops after the first byte when it isn't P,
    // and a file shorter than two bytes gives -1 from read and is taken as plain XML.
    boolean zip = in.read() == 'P' && in.read() == 'K';
    // Rewinds so that the XML parser or the zip reader sees the file from its first byte.
    in.reset();
    if (!zip) return in;
    ZipInputStream zin = new ZipInputStream(in);
    ZipEntry entry;
    try {
      // Positions the zip stream at the data of the first entry; later entries are never read. On
      // failure the zip stream, and with it the file stream, is closed before the exception goes
      // on.
      entry = zin.getNextEntry();
    } catch (IOException e) {
      zin.close();
      throw e;
    }
    // A zip with no entries is rejected here rather than handed to the parser as an empty stream.
    if (entry == null) {
      zin.close();
      throw new IOException("empty zip file " + myFile);
    }
    return zin;
  }

  /**
   * Advances event by event until a start element. A document holding only a declaration reaches
   * END_DOCUMENT and fails with "empty backup file"; the check looks at the same event next() just
   * returned.
   */
  private static void nextStart(XMLStreamReader reader) throws XMLStreamException {
    while (reader.next() != XMLStreamConstants.START_ELEMENT) {
      if (reader.getEventType() == XMLStreamConstants.END_DOCUMENT) throw new XMLStreamException("empty backup file");
    }
  }

  /**
   * Matching is by local name only. A gated section whose flag is off fails its test and falls
   * through to skipThisElement like any unknown name, so such a backup still reads. Section
   * methods run in the order the sections appear in the file.
   */
  private void readSection(CharArray name, XMLStreamReader reader, SectionReader parent) throws XMLStreamException {
    if (name.equals("properties")) myCallback.processProperties(readProperties(reader, "properties"));
    else if (name.equals("structures")) readStructures(reader);
    else if (name.equals("synchronizers") && myReadSynchronizers) readSynchronizers(reader);
    else if (name.equals("favorites")) readFavorites(reader);
    else if (name.equals("histories") && myReadHistories) readHistories(reader);
    else if (name.equals("saved-columns")) readSavedColumns(reader);
    else if (name.equals("views")) readViews(reader);
    else if (name.equals("view-settings")) readViewSettings(reader);
    else if (name.equals("perspectives")) readPerspectives(reader);
    else if (name.equals("structure-properties")) readStructureProperties(reader);
    else if (name.equals("item-properties")) readStructureItemProperties(reader);
    else if (name.equals("configuration") && myReadConfiguration) readConfiguration(reader);
    else if (name.equals("attribute-settings")) readAttributeSettings(reader);
    else if (name.equals("dark-features")) readDarkFeatures(reader);
    else if (name.equals("extensions")) readExtensions(reader);
    else if (name.equals("notes")) readNotes(reader);
    else if (name.equals("structure-fields")) readStructureFields(reader);
    else if (name.equals("generic-item-history") && myReadGenericItemHistory) readGenericItemHistory(reader);
    else parent.skipThisElement();
  }

  // ---- sections read here

  /**
   * Reads {@code <property key="k">value</property>} elements.
   */
  @NotNull
  protected Map<String, String> readProperties(XMLStreamReader reader, String tag) throws XMLStreamException {
    // A LinkedHashMap keeps the file's order of keys. A repeated key takes the later value but
    // keeps its first position: a=1, b=2, a=3 gives {a=3, b=2}.
    Map<String, String> r = new LinkedHashMap<>();
    new SectionReader(tag, reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("property")) {
          // The key must be read before getElementText, which moves the reader past the start
          // element; a property without a key fails the whole read.
          String key = getMandatoryAttribute(reader, "key").toString();
          r.put(key, reader.getElementText().toString());
        }
      }
    }.read();
    return r;
  }

  private void readStructures(XMLStreamReader reader) throws XMLStreamException {
    // beforeStructuresRead and afterStructuresRead bracket the section, while each structure goes
    // to processStructure on its own as soon as its element ends.
    myCallback.beforeStructuresRead();
    new SectionReader("structures", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("structure")) readStructure(reader);
      }
    }.read();
    myCallback.afterStructuresRead();
  }

  private void readStructure(XMLStreamReader reader) throws XMLStreamException {
    // The id is required and must be a number; archived is false when the attribute is absent.
    long id = getMandatoryLongAttribute(reader, "id");
    StructureData data = new StructureData();
    data.structureBean.setId(id);
    data.structureBean.setArchived(booleanAttribute(reader, "archived"));
    // Shared by this structure's forest and adjustments readers, together with data.invalidItems,
    // so the callback gets what both of them gathered.
    Set<String> projectKeys = new LinkedHashSet<>();
    new SectionReader("structure", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("name")) data.structureBean.setName(reader.getElementText().toString());
        else if (name.equals("description")) data.structureBean.setDescription(reader.getElementText().toString());
        else if (name.equals("owner")) data.owner = readOwner2(reader);
        else if (name.equals("permissions")) {
          // Permissions are parsed whatever the flag says and kept only when
          // setReadPermissions(true) was called; the adjustments below follow the same rule with
          // setReadManualAdjustments.
          List<EntityPermission> permissions = readPermissions2(reader);
          if (myReadPermissions) data.permissions = permissions;
        } else if (name.equals("forest")) data.forest = readItemForest(reader, "forest", id, projectKeys, data.invalidItems);
        else if (name.equals("adjustments")) {
          ManualAdjustments adjustments = readManualAdjustments(reader, id, projectKeys, data.invalidItems);
          if (myReadManualAdjustments) data.manualAdjustments = adjustments;
        }
      }
    }.read();
    // Called after the whole structure element has been read; parts whose elements were absent
    // stay null, or empty for the forest.
    myCallback.processStructure(data, projectKeys);
  }

  private void readSynchronizers(XMLStreamReader reader) throws XMLStreamException {
    List<SyncInstanceBackupData> r = new ArrayList<>();
    new SectionReader("synchronizers", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("synchronizer")) return;
        // Attributes are taken while the reader is still on the synchronizer's start element,
        // before the inner reader moves into its children. id, structure and module are required;
        // autosync defaults to false.
        SyncInstanceBackupData data = new SyncInstanceBackupData(getMandatoryLongAttribute(reader, "id"),
          getMandatoryLongAttribute(reader, "structure"), getMandatoryAttribute(reader, "module").toString(),
          booleanAttribute(reader, "autosync"));
        new SectionReader("synchronizer", reader) {
          @Override
          protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
            // user and parameters stay null when their elements are absent; parameters are kept as
            // the raw element text, not parsed here.
            if (name.equals("user")) data.userReference = readUserReference(reader);
            else if (name.equals("parameters")) data.parameters = reader.getElementText().toString();
          }
        }.read();
        r.add(data);
      }
    }.read();
    // All synchronizers go to the callback in one list, in file order, possibly empty.
    myCallback.processSynchronizers(r);
  }

  /**
   * Reads {@code <favorite user="key">1,2,3</favorite>}.
   */
  private void readFavorites(XMLStreamReader reader) throws XMLStreamException {
    Map<String, LongList> r = new LinkedHashMap<>();
    new SectionReader("favorites", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("favorite")) return;
        String user = getMandatoryAttribute(reader, "user").toString();
        // In formats that name users by name, the name is turned into a key before it becomes the
        // map key.
        if (myUsersAsUserNames) user = com.almworks.jira.structure.api.util.StructureUtil.migrateUserNameToUserKey(user);
        LongArray ids = new LongArray();
        // Tokens are trimmed and blanks skipped, so text " 10,,20 " gives ids 10 and 20, and empty
        // text gives an empty list.
        for (String s : reader.getElementText().toString().split(",")) {
          try {
            if (!s.trim().isEmpty()) ids.add(Long.parseLong(s.trim()));
          } catch (NumberFormatException e) {
            // A token such as 12a fails the whole read, with the reader's location.
            throw new XMLStreamException("bad number " + s, reader.getLocation());
          }
        }
        // A second favorite element for the same user replaces the first list.
        r.put(user, ids);
      }
    }.read();
    myCallback.processFavorites(r);
  }

  private void readHistories(XMLStreamReader reader) throws XMLStreamException {
    myCallback.beforeHistoriesRead();
    new SectionReader("histories", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("history")) return;
        // Each history gets its own set of invalid items and its own entry list, so nothing
        // carries over between structures.
        long structureId = getMandatoryLongAttribute(reader, "structure");
        ItemIdentitySet invalidItems = new ItemIdentitySet();
        List<ItemHistoryEntry> entries = new ArrayList<>();
        new SectionReader("history", reader) {
          // Version of the last entry kept, passed to readHistoryEntry as the previous one; 0
          // before the first entry of each history.
          int myPrevVersion = 0;

          @Override
          protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
            if (!name.equals("entry")) return;
            ItemHistoryEntry entry = readHistoryEntry(structureId, reader, myPrevVersion, invalidItems);
            // A null entry is dropped and leaves myPrevVersion as it was. Entries with version 3,
            // then one that yields null, then version 7 are read with previous versions 0, 3 and
            // 3, and the list holds 3 and 7.
            if (entry != null) {
              entries.add(entry);
              myPrevVersion = entry.version;
            }
          }
        }.read();
        // Called once per history element, even when every entry was dropped and the list is
        // empty.
        myCallback.processHistoryEntries(structureId, entries);
      }
    }.read();
    myCallback.afterHistoriesRead();
  }

  private void readSavedColumns(XMLStreamReader reader) throws XMLStreamException {
    List<SavedColumnData> r = new ArrayList<>();
    new SectionReader("saved-columns", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("column")) return;
        // The id is required; owner and spec stay null when their child elements are absent.
        SavedColumnData data = new SavedColumnData(getMandatoryLongAttribute(reader, "id"));
        new SectionReader("column", reader) {
          @Override
          protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
            if (name.equals("owner")) data.owner = readUserReference(reader);
            else if (name.equals("spec")) data.spec = reader.getElementText().toString();
          }
        }.read();
        r.add(data);
      }
    }.read();
    myCallback.processSavedColumns(r);
  }

  private void readViews(XMLStreamReader reader) throws XMLStreamException {
    List<ViewData> r = new ArrayList<>();
    new SectionReader("views", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("view")) return;
        // The id is required; name, description, owner, permissions and spec stay null unless
        // their child elements appear.
        ViewData data = new ViewData(getMandatoryLongAttribute(reader, "id"));
        new SectionReader("view", reader) {
          @Override
          protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
            if (name.equals("name")) data.name = reader.getElementText().toString();
            else if (name.equals("description")) data.description = reader.getElementText().toString();
            else if (name.equals("owner")) data.owner = readUserReference(reader);
            else if (name.equals("permissions")) data.permissions = readPermissions2(reader);
            else if (name.equals("spec")) data.spec = reader.getElementText().toString();
          }
        }.read();
        r.add(data);
      }
    }.read();
    myCallback.processViews(r);
  }

  /**
   * Reads {@code <settings structure="1" default="5">5,6</settings>}.
   */
  private void readViewSettings(XMLStreamReader reader) throws XMLStreamException {
    Map<Long, ViewSettings.Builder> r = new LinkedHashMap<>();
    new SectionReader("view-settings", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("settings")) return;
        long structureId = getMandatoryLongAttribute(reader, "structure");
        ViewSettings.Builder builder = new ViewSettings.Builder();
        // The optional default attribute must be read here, before getElementText moves past the
        // start element.
        CharArray defaultView = reader.getAttributeValue(null, "default");
        List<Long> views = new ArrayList<>();
        try {
          // The default view and the list share one NumberFormatException handler, so a bad number
          // in either fails the read. Without a default attribute the default view is set to null;
          // text "5, 6" gives views [5, 6].
          builder.setDefaultView(defaultView == null ? null : defaultView.toLong());
          for (String s : reader.getElementText().toString().split(",")) {
            if (!s.trim().isEmpty()) views.add(Long.parseLong(s.trim()));
          }
        } catch (NumberFormatException e) {
          throw new XMLStreamException("bad number in view settings", reader.getLocation());
        }
        builder.setViews(views);
        // A later settings element for the same structure replaces the earlier builder; builders
        // go to the callback unbuilt.
        r.put(structureId, builder);
      }
    }.read();
    myCallback.processViewSettings(r);
  }

  /**
   * Reads {@code <property structure="1" key="k">value</property>}.
   */
  protected void readStructureProperties(XMLStreamReader reader) throws XMLStreamException {
    List<StructurePropertyBean> r = new ArrayList<>();
    new SectionReader("structure-properties", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("property")) {
          // Unlike readProperties, repeated structure and key pairs are all kept, as separate
          // beans in file order.
          long structureId = getMandatoryLongAttribute(reader, "structure");
          String key = getMandatoryAttribute(reader, "key").toString();
          r.add(new StructurePropertyBean(structureId, key, reader.getElementText().toString()));
        }
      }
    }.read();
    myCallback.processStructureProperties(r);
  }

  // ---- parts that differ between formats

  protected abstract void validateRootTag(XMLStreamReader reader) throws XMLStreamException;

  /**
   * Called with the reader on the element named by elementTag. It is given the structure's
   * projectKeys set, or null when called from readItemList, and the invalidItems set of the
   * structure or list.
   */
  protected abstract ItemForest readItemForest(XMLStreamReader reader, String elementTag, long structureId,
    @Nullable Set<String> projectKeys, ItemIdentitySet invalidItems) throws XMLStreamException;

  /**
   * May return null, in which case readHistories drops the entry and keeps prevVersion.
   * prevVersion is the version of the last kept entry of the same history, or 0 for the first.
   */
  @Nullable
  protected abstract ItemHistoryEntry readHistoryEntry(long structureId, XMLStreamReader reader, int prevVersion,
    ItemIdentitySet invalidItems) throws XMLStreamException;

  @Nullable
  protected abstract UserReference readOwner2(@NotNull XMLStreamReader reader) throws XMLStreamException;

  @Nullable
  protected abstract List<EntityPermission> readPermissions2(@NotNull XMLStreamReader reader) throws XMLStreamException;

  /**
   * Called for every adjustments element, but the result is kept in StructureData only when
   * setReadManualAdjustments(true) was called.
   */
  @Nullable
  protected abstract ManualAdjustments readManualAdjustments(XMLStreamReader reader, long structureId, Set<String> projectKeys,
    ItemIdentitySet invalidItems) throws XMLStreamException;

  /**
   * This and the section methods below are called from readSection with the reader on the
   * section's start element; readConfiguration and readGenericItemHistory only when their flags
   * are set.
   */
  protected abstract void readPerspectives(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readStructureItemProperties(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readConfiguration(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readAttributeSettings(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readDarkFeatures(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readExtensions(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readNotes(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readStructureFields(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readGenericItemHistory(XMLStreamReader reader) throws XMLStreamException;

  // ---- helpers

  /**
   * Reads the items of the element as a list: the forest's rows without their depths.
   */
  protected ItemForest readItemList(XMLStreamReader reader, String tag, long structureId, ItemIdentitySet invalidItems)
    throws XMLStreamException
  {
    // Passing null for projectKeys means no project keys are gathered for a list.
    ItemForest forest = readItemForest(reader, tag, structureId, null, invalidItems);
    // Maps each row id of the forest to its StructureRow, so the new forest resolves the same
    // rows.
    Map<Long, StructureRow> rows = new HashMap<>();
    for (int i = 0; i < forest.getForest().size(); i++) {
      long row = forest.getForest().getRow(i);
      rows.put(row, forest.getRow(row));
    }
    // The depth array is zero-filled, so every row becomes top-level while the row order is kept:
    // rows at depths 0, 1, 1 come back at depths 0, 0, 0.
    return ImmutableItemForest.of(new ArrayForest(forest.getForest().getRows(), new IntArray(new int[forest.getForest().size()]), true), rows);
  }

  @NotNull
  protected UserReference readUserReference(XMLStreamReader reader) throws XMLStreamException {
    CharArray key = reader.getAttributeValue(null, "key");
    CharArray name = reader.getAttributeValue(null, "name");
    String k = key == null ? null : key.toString();
    // A key attribute is used as given. Only when it is missing, a name is present and the format
    // names users by name is a key derived from the name. A name alone with the flag off gives
    // user(null, name); neither attribute gives user(null, null).
    if (k == null && name != null && myUsersAsUserNames) k = com.almworks.jira.structure.api.util.StructureUtil.migrateUserNameToUserKey(name.toString());
    return new UserReference(k, name == null ? null : name.toString());
  }

  @NotNull
  protected CharArray getMandatoryAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
    CharArray value = reader.getAttributeValue(null, name);
    // An absent attribute fails with the attribute's and the element's names and the reader's
    // location.
    if (value == null) throw new XMLStreamException("no attribute " + name + " in " + reader.getLocalName(), reader.getLocation());
    return value;
  }

  /**
   * A missing attribute fails in getMandatoryAttribute with its own message; only a value that
   * isn't a number, such as 1.5, gets the bad-number message.
   */
  protected long getMandatoryLongAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
    try {
      return getMandatoryAttribute(reader, name).toLong();
    } catch (NumberFormatException e) {
      throw new XMLStreamException("bad number in attribute " + name, reader.getLocation());
    }
  }

  /**
   * Same as getMandatoryLongAttribute but parsed as an int.
   */
  protected int getMandatoryIntAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
    try {
      return getMandatoryAttribute(reader, name).toInt();
    } catch (NumberFormatException e) {
      throw new XMLStreamException("bad number in attribute " + name, reader.getLocation());
    }
  }

  /**
   * Lenient, unlike the mandatory helpers: an absent attribute reads as false, with no exception.
   */
  protected static boolean booleanAttribute(XMLStreamReader reader, String name) {
    CharArray value = reader.getAttributeValue(null, name);
    return value != null && value.toBoolean();
  }

  protected long readLong(XMLStreamReader reader) throws XMLStreamException {
    try {
      // Surrounding whitespace is trimmed, so "  42\n" gives 42; an empty element or a value
      // beyond the long range fails with the reader's location.
      return Long.parseLong(reader.getElementText().toString().trim());
    } catch (NumberFormatException e) {
      throw new XMLStreamException("bad number", reader.getLocation());
    }
  }

  /**
   * Same as readLong but in int range, so 3000000000 fails here though it fits a long.
   */
  protected int readInt(XMLStreamReader reader) throws XMLStreamException {
    try {
      return Integer.parseInt(reader.getElementText().toString().trim());
    } catch (NumberFormatException e) {
      throw new XMLStreamException("bad number", reader.getLocation());
    }
  }

  /**
   * Reads a time given in milliseconds or as {@value #TIMESTAMP_FORMAT}.
   */
  protected Long readTimestamp(XMLStreamReader reader) throws XMLStreamException {
    String text = reader.getElementText().toString().trim();
    try {
      // Text of an optional minus and digits, such as 1500 or -1, is taken as milliseconds;
      // anything else goes through the pattern. Text that fits neither, including empty text,
      // fails with the text in the message. A new SimpleDateFormat is made on each call, so none
      // is shared.
      return text.matches("-?\\d+") ? Long.parseLong(text) : new SimpleDateFormat(TIMESTAMP_FORMAT).parse(text).getTime();
    } catch (ParseException | NumberFormatException e) {
      throw new XMLStreamException("bad timestamp " + text, reader.getLocation());
    }
  }

  protected HistoryEntry.Operation readOperation(XMLStreamReader reader) throws XMLStreamException {
    String text = reader.getElementText().toString().trim();
    try {
      // Upper-casing with Locale.ROOT makes lower-case text match the constant names the same way
      // under any default locale; trimmed text that names no constant fails with the reader's
      // location.
      return HistoryEntry.Operation.valueOf(text.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new XMLStreamException("unknown operation " + text, reader.getLocation());
    }
  }

  /**
   * Sets the value at the index, growing the list with nulls as needed.
   */
  protected static <T> void putStack(List<T> stack, int index, T value) {
    while (stack.size() <= index) stack.add(null);
    // For a list of size 2 and index 4, nulls are added at 2, 3 and 4 before index 4 is set; a
    // negative index makes set throw.
    stack.set(index, value);
  }

  @Nullable
  protected static <T> T getStack(List<T> stack, int index) {
    // An index past the end gives null, the same as a stored null; a negative index makes get
    // throw.
    return index < stack.size() ? stack.get(index) : null;
  }

  /**
   * Logs the progress of reading, at most every few seconds unless forced.
   */
  protected void progress(String activity, boolean force, XMLStreamReader reader, @Nullable Object details) {
    long now = System.currentTimeMillis();
    // Unforced calls within 5000 ms of the last logged one are dropped, so calls at 0 s, 3 s and 6
    // s log the first and the last. Without a logger the time isn't updated either.
    if (myLogger == null || (!force && now - myLastProgress < 5000)) return;
    myLastProgress = now;
    // The line number comes from the reader's current location; details are appended only when not
    // null.
    myLogger.info(this + ": " + activity + " (line " + reader.getLocation().getLineNumber() + ")" + (details == null ? "" : " " + details));
  }

  protected void logWarn(String message) {
    if (myLogger != null) myLogger.warn(message);
  }

  protected void addInvalidItemMessage(ItemIdentity itemId, Map<String, String> itemData) {
    // Warns with the item identity and its data map, prefixed by this reader's toString; nothing
    // happens without a logger.
    logWarn(this + ": cannot resolve " + itemId + " " + itemData);
  }

  @Override
  public String toString() {
    // Prefix of the IOException messages from withReader and of the log and warning messages.
    return "[Backup XML Reader]";
  }

  // ---- data

  public static class StructureData {
    /**
     * Filled in readStructure: id and archived come from attributes, name and description from
     * child elements.
     */
    public final StructureBean structureBean = new StructureBean();
    @Nullable public UserReference owner;
    @Nullable public List<EntityPermission> permissions;
    /**
     * Stays EMPTY when the structure has no forest element.
     */
    public ItemForest forest = ImmutableItemForest.EMPTY;
    @Nullable public ManualAdjustments manualAdjustments;
    /**
     * Final and handed to both readItemForest and readManualAdjustments of the same structure, so
     * both add to one set.
     */
    public final ItemIdentitySet invalidItems = new ItemIdentitySet();
  }

  public static class SyncInstanceBackupData {
    /**
     * The four final fields come from attributes (autosync defaults to false); userReference and
     * parameters come from child elements and may stay null.
     */
    public final long instanceId;
    public final long structureId;
    public final String moduleKey;
    public final boolean autosyncEnabled;
    @Nullable public UserReference userReference;
    @Nullable public String parameters;

    public SyncInstanceBackupData(long instanceId, long structureId, String moduleKey, boolean autosyncEnabled) {
      this.instanceId = instanceId;
      this.structureId = structureId;
      this.moduleKey = moduleKey;
      this.autosyncEnabled = autosyncEnabled;
    }
  }

  /**
   * A change of an entry of a structure's history, with its rows as items.
   */
  public static class ItemHistoryChange {
    public final HistoryEntry.Operation operation;
    public final ItemForest forest;
    @Nullable public final ItemForest pathFrom;
    @Nullable public final ItemForest afterFrom;
    @Nullable public final ItemForest pathTo;
    @Nullable public final ItemForest afterTo;
    public final int direction;
    @Nullable public final ItemForest originalRows;

    public ItemHistoryChange(HistoryEntry.Operation operation, ItemForest forest, @Nullable ItemForest pathFrom,
      @Nullable ItemForest afterFrom, @Nullable ItemForest pathTo, @Nullable ItemForest afterTo, int direction,
      @Nullable ItemForest originalRows)
    {
      this.operation = operation;
      this.forest = forest;
      this.pathFrom = pathFrom;
      this.afterFrom = afterFrom;
      this.pathTo = pathTo;
      this.afterTo = afterTo;
      this.direction = direction;
      this.originalRows = originalRows;
    }
  }

  /**
   * Built by the subclass's readHistoryEntry; within one history readHistories keeps only non-null
   * entries and passes each kept entry's version as the next call's prevVersion.
   */
  public static class ItemHistoryEntry {
    public final long structureId;
    public final int version;
    public final int prevVersion;
    public final long timestamp;
    @Nullable public final String userKey;
    public final long synchronizer;
    public final List<ItemHistoryChange> changes;

    public ItemHistoryEntry(long structureId, int version, int prevVersion, long timestamp, @Nullable String userKey,
      long synchronizer, List<ItemHistoryChange> changes)
    {
      this.structureId = structureId;
      this.version = version;
      this.prevVersion = prevVersion;
      this.timestamp = timestamp;
      this.userKey = userKey;
      this.synchronizer = synchronizer;
      this.changes = changes;
    }
  }

  public static class StructurePropertyBean {
    public final long structureId;
    public final String key;
    public final String value;

    public StructurePropertyBean(long structureId, String key, String value) {
      this.structureId = structureId;
      this.key = key;
      this.value = value;
    }
  }

  public static class StructureItemPropertyBean {
    public final long structureId;
    public final ItemIdentity itemId;
    public final String key;
    public final String value;

    public StructureItemPropertyBean(long structureId, ItemIdentity itemId, String key, String value) {
      this.structureId = structureId;
      this.itemId = itemId;
      this.key = key;
      this.value = value;
    }
  }

  public static class ConfigurationBean {
    @Nullable public EnabledProjects enabledProjects;
    public final List<PluginPermission> permissions = new ArrayList<>();
  }

  public static class EnabledProjects {
    @Nullable public Boolean all;
    public final List<ProjectReference> projects = new ArrayList<>();
  }

  public static class PluginPermission {
    public final String name;
    @Nullable public Boolean enabledForAnyone;
    public final List<SubjectReference> subjects = new ArrayList<>();

    public PluginPermission(String name) {
      this.name = name;
    }
  }

  public static class SavedColumnData {
    public final long id;
    @Nullable public UserReference owner;
    @Nullable public String spec;

    public SavedColumnData(long id) {
      this.id = id;
    }
  }

  public static class ViewData {
    public final long id;
    @Nullable public String name;
    @Nullable public String description;
    @Nullable public UserReference owner;
    @Nullable public List<EntityPermission> permissions;
    @Nullable public String spec;

    public ViewData(long id) {
      this.id = id;
    }
  }

  /**
   * A user as a backup names it: by key, and by name where the backup has it.
   */
  public static class UserReference {
    /**
     * Either part may be null: readUserReference leaves the key null for a name-only user unless
     * the name is migrated, and both null when the element has neither attribute.
     */
    @Nullable public final String key;
    @Nullable public final String name;

    public UserReference(@Nullable String key, @Nullable String name) {
      this.key = key;
      this.name = name;
    }

    @Override
    public String toString() {
      return "user(" + key + "," + name + ")";
    }
  }

  /**
   * A project as a backup names it: by id, key and name.
   */
  public static class ProjectReference {
    @Nullable public final Long projectId;
    @Nullable public final String key;
    @Nullable public final String name;

    public ProjectReference(@Nullable Long projectId, @Nullable String key, @Nullable String name) {
      this.projectId = projectId;
      this.key = key;
      this.name = name;
    }
  }

  /**
   * A project role as a backup names it: by id and name.
   */
  public static class RoleReference {
    @Nullable public final Long roleId;
    @Nullable public final String name;

    public RoleReference(@Nullable Long roleId, @Nullable String name) {
      this.roleId = roleId;
      this.name = name;
    }
  }

  /**
   * Whom a permission in a backup is given to: anyone, a user, a group, or a role (in a project, or
   * in any project when there is none).
   */
  public static class SubjectReference {
    public final boolean anyone;
    @Nullable public final UserReference user;
    @Nullable public final String group;
    @Nullable public final RoleReference role;
    @Nullable public final ProjectReference project;

    public SubjectReference(boolean anyone, @Nullable UserReference user, @Nullable String group, @Nullable RoleReference role,
      @Nullable ProjectReference project)
    {
      this.anyone = anyone;
      this.user = user;
      this.group = group;
      this.role = role;
      this.project = project;
    }

    /**
     * A subject for one user, with anyone false and group, role and project null.
     */
    @NotNull
    public static SubjectReference user(@NotNull UserReference user) {
      return new SubjectReference(false, user, null, null, null);
    }
  }

  /**
   * A permission rule as a backup has it: a level (by its serial number) for a subject, or the
   * permissions of another structure applied.
   */
  public static class EntityPermission {
    @Nullable public final SubjectReference subject;
    @Nullable public final Integer level;
    @Nullable public final Long applyStructureId;

    public EntityPermission(@Nullable SubjectReference subject, @Nullable Integer level, @Nullable Long applyStructureId) {
      this.subject = subject;
      this.level = level;
      this.applyStructureId = applyStructureId;
    }
  }
}
