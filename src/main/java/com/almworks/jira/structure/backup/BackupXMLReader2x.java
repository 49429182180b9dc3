/*
 * Reads backup files in the 2.x format by overriding the base reader's section hooks. In this
 * format structure forests are nested issue elements. readItemForest walks them with stacks
 * indexed by depth, gives out temporary row ids in document order, and resolves each issue when
 * its element closes. Issue resolution goes through the callback once per backed-up id and is
 * memoized. History entries reuse readItemForest for their forests. Sections this format lacks are
 * either passed to the callback as empty lists or left unread.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.util.collect.MapBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javolution.text.CharArray;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class BackupXMLReader2x extends BackupXMLReader {
  /**
   * Maps a backed-up issue id to its resolved id, with 0 for an id that failed to resolve, so
   * failures are remembered too. It lives as long as the reader and is shared by every forest it
   * reads.
   */
  private final Map<Long, Long> myIssueResolutionMap = new HashMap<>();
  /**
   * Parallel stacks indexed by tree level. Slot n holds the row id, issue id, key and summary of
   * the open issue element at depth n.
   */
  private final List<Long> myRowIdStack = new ArrayList<>();
  private final List<Long> myIdStack = new ArrayList<>();
  private final List<String> myKeyStack = new ArrayList<>();
  private final List<String> mySummaryStack = new ArrayList<>();

  public BackupXMLReader2x(File file, BackupXMLReaderCallback callback, @Nullable Logger logger,
    ItemResolver itemResolver)
  {
    super(file, callback, logger, itemResolver);
  }

  @Override
  public String toString() {
    return "[Backup XML Reader (2.x)]";
  }

  @Override
  protected ItemForest readItemForest(XMLStreamReader reader, final String elementTag, final long structureId,
    final Set<String> projectKeys, final ItemIdentitySet invalidItems)
    throws XMLStreamException
  {
    // The stacks are instance fields, so they are reset here to keep values from a previously read
    // forest out of this one.
    myRowIdStack.clear();
    myIdStack.clear();
    myKeyStack.clear();
    mySummaryStack.clear();

    final LongArray rowIds = new LongArray();
    final IntArray depths = new IntArray();
    final Map<Long, StructureRow> rowMap = new HashMap<>();
    // Rows are appended in pre-order on the opening issue tag with their depth, which gives the
    // rowIds/depths pair for ArrayForest. The row object is built only on the closing tag, after
    // the key and summary children have been seen.
    new SectionReader(elementTag, reader) {
      int treeLevel = 0;
      int rowCount = 0;
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("issue")) {
          // Progress is reported once per 10000 issue elements, for example at the 10000th and the
          // 20000th.
          if (++rowCount%10000 == 0)
            progress("processing structure " + structureId, true, reader, null);
          long issueId = getMandatoryLongAttribute(reader, "id");
          // Row ids come from the decreasing counter myTempRowId, so every row read gets a
          // distinct temporary id.
          long rowId = myTempRowId--;
          putStack(myRowIdStack, treeLevel, rowId);
          putStack(myIdStack, treeLevel, issueId);
          // Key and summary slots are reset to null so an issue without those children does not
          // inherit values left at this level by an earlier sibling.
          putStack(myKeyStack, treeLevel, null);
          putStack(mySummaryStack, treeLevel, null);
          rowIds.add(rowId);
          depths.add(treeLevel);
          // After this increment treeLevel is one past the open issue, which is why its key and
          // summary children write to treeLevel - 1.
          treeLevel++;
        } else if (name.equals("key")) {
          String key = reader.getElementText().toString();
          putStack(myKeyStack, treeLevel - 1, key);
          // Project keys are collected only when a set is supplied. History forests pass null and
          // skip this.
          if (projectKeys != null) {
            String projectKey = IssueKey.from(key).getProjectKey();
            if (projectKey != null)
              projectKeys.add(projectKey);
          }
        } else if (name.equals("summary"))
          putStack(mySummaryStack, treeLevel - 1, reader.getElementText().toString());
      }

      @Override
      protected void endElement(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        // Closing an issue pops its level and resolves it using the key and summary gathered while
        // it was open.
        if (name.equals("issue")) {
          assert treeLevel > 0;
          treeLevel--;
          Long rowId = getStack(myRowIdStack, treeLevel);
          Long issueId = getStack(myIdStack, treeLevel);
          String key = getStack(myKeyStack, treeLevel);
          String summary = getStack(mySummaryStack, treeLevel);
          Long resolvedIssueId = resolveIssue(issueId, key, summary);
          ItemIdentity itemId;
          // A positive id is a hit. Both null (issue had no id) and 0 (resolution failed) count as
          // unresolved.
          if (resolvedIssueId != null && resolvedIssueId > 0L) {
            itemId = CoreIdentities.issue(resolvedIssueId);
          } else {
            // An unresolved issue is either kept under its old id or replaced by the missing-item
            // placeholder. In both cases the old issue id is recorded as invalid.
            if (myCallback.keepUnresolvedItems()) {
              itemId = CoreIdentities.issue(issueId);
              invalidItems.add(itemId);
            } else {
              itemId = CoreIdentities.MISSING_ITEM;
              invalidItems.add(CoreIdentities.issue(issueId));
            }
          }
          rowMap.put(rowId, SimpleRow.create(rowId, itemId, 0, myItemResolver));
        }
      }

      @Override
      protected void finish(XMLStreamReader reader) {
        // A non-zero level means issue elements were still open when the section ended. This is
        // only logged, and the forest is still built from what was read.
        if (treeLevel != 0) {
          logWarn(this + ": backup file is not consistent (remaining depth " + treeLevel + ")");
        }
      }
    }.read();
    return ImmutableItemForest.of(new ArrayForest(rowIds, depths, true), rowMap);
  }

  /**
   * Returns null when the id is absent, the resolved issue id on success, and 0 when the callback
   * maps the issue to something that is not an issue.
   */
  private Long resolveIssue(Long issueId, String key, String summary) {
    if (issueId == null) {
      logWarn(this + ": backup file contains issue with no id, skipping");
      return null;
    }

    Long resolvedIssue = myIssueResolutionMap.get(issueId);
    if (resolvedIssue != null) {
      return resolvedIssue;
    }

    ItemIdentity itemId = CoreIdentities.issue(issueId);
    // Key and summary go to the callback as data for matching the issue. Either may be null if the
    // backup did not contain it.
    final Map<String, String> itemData = MapBuilder.build("key", key, "summary", summary);
    final ItemIdentity resolvedItem = myCallback.resolveItem(itemId, itemData);
    if (CoreIdentities.isIssue(resolvedItem)) {
      myIssueResolutionMap.put(issueId, resolvedItem.getLongId());
      return resolvedItem.getLongId();
    } else {
      addInvalidItemMessage(itemId, itemData);
      // Caching 0 means later references to the same id skip the callback, so the invalid-item
      // message is added once per id.
      myIssueResolutionMap.put(issueId, 0L);
      return 0L;
    }
  }

  @Override
  protected ItemHistoryEntry readHistoryEntry(final long structureId, XMLStreamReader reader, final int prevVersion,
    final ItemIdentitySet invalidItems) throws XMLStreamException {
    // The version is taken from the entry's start tag before the section reader consumes its
    // children.
    int version = getMandatoryIntAttribute(reader, "version");
    // A one-element array lets the anonymous reader pass its result out of finish.
    final ItemHistoryEntry[] entry = new ItemHistoryEntry[1];
    new SectionReader("entry", reader) {
      private Long timestamp;
      private String userKey;
      private long synchronizer;
      private HistoryEntry.Operation operation;
      private ItemForest forest;
      private ItemForest pathFrom;
      private ItemForest afterFrom;
      private ItemForest pathTo;
      private ItemForest afterTo;
      private int moveDirection;

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("timestamp"))
          timestamp = readTimestamp(reader);
        else if (name.equals("username")) {
          userKey = reader.getElementText().toString();
          // When myUsersAsUserNames is set, the stored value is a user name and is converted to a
          // user key.
          if (myUsersAsUserNames) {
            userKey = StructureUtil.migrateUserNameToUserKey(userKey);
          }
        }
        else if (name.equals("synchronizer"))
          synchronizer = readLong(reader);
        else if (name.equals("operation"))
          operation = readOperation(reader);
        else if (name.equals("forest")) {
          // The entry's forest uses the same nested-issue parser, with null so that no project
          // keys are collected.
          forest = readItemForest(reader, "forest", structureId, null, invalidItems);
        }
        else if (name.equals("parentPath")) {
          // The type attribute says whether the list is the source or the destination position.
          // Any other value aborts reading with an exception.
          boolean from = isIssueListFrom(reader);
          ItemForest rows = readItemList(reader, "parentPath", structureId, invalidItems);
          if (from)
            pathFrom = rows;
          else
            pathTo = rows;
        }
        else if (name.equals("precedingSibling")) {
          boolean from = isIssueListFrom(reader);
          ItemForest rows = readItemList(reader, "precedingSibling", structureId, invalidItems);
          if (from)
            afterFrom = rows;
          else
            afterTo = rows;
        }
        else if (name.equals("moveDirection"))
          moveDirection = readInt(reader);
      }

      private boolean isIssueListFrom(XMLStreamReader reader) throws XMLStreamException {
        CharArray type = getMandatoryAttribute(reader, "type");
        if (type.equals("source"))
          return true;
        if (type.equals("destination"))
          return false;
        throw new XMLStreamException("unknown issue list type", reader.getLocation());
      }

      @Override
      protected void finish(XMLStreamReader reader) throws XMLStreamException {
        // Entries are rejected if their version is below 2, or if they have no timestamp or no
        // forest.
        if (version < 2)
          throw new XMLStreamException("illegal version", reader.getLocation());
        if (timestamp == null)
          throw new XMLStreamException("no timestamp", reader.getLocation());
        if (forest == null)
          throw new XMLStreamException("no forest", reader.getLocation());
        // ADD, COPY and MOVE get empty destination path and sibling when these are absent, and
        // MOVE and REMOVE get empty source ones. So a MOVE gets all four, and other operations
        // keep whatever was read, nulls included.
        if (operation == HistoryEntry.Operation.ADD || operation == HistoryEntry.Operation.COPY ||
          operation == HistoryEntry.Operation.MOVE)
        {
          if (pathTo == null)
            pathTo = ImmutableItemForest.EMPTY;
          if (afterTo == null)
            afterTo = ImmutableItemForest.EMPTY;
        }
        if (operation == HistoryEntry.Operation.MOVE || operation == HistoryEntry.Operation.REMOVE) {
          if (pathFrom == null)
            pathFrom = ImmutableItemForest.EMPTY;
          if (afterFrom == null)
            afterFrom = ImmutableItemForest.EMPTY;
        }
        // Each 2.x history entry carries exactly one change.
        ItemHistoryChange change = new ItemHistoryChange(operation, forest, pathFrom, afterFrom, pathTo, afterTo,
          moveDirection, null);
        entry[0] = new ItemHistoryEntry(structureId, version, prevVersion, timestamp, userKey, synchronizer,
          Collections.singletonList(change));
      }
    }.read();
    return entry[0];
  }

  @Override
  protected void readPerspectives(XMLStreamReader reader) throws XMLStreamException {
    // The 2.x format has no perspectives, so the callback receives an empty list.
    myCallback.processPerspectives(Collections.emptyList());
  }

  @Override
  protected void validateRootTag(XMLStreamReader reader) throws XMLStreamException {
    String root = reader.getLocalName().toString();
    // Root tag names are compared ignoring case. "structure" marks the 0.3 format, which is
    // refused, and "structure-backup" is accepted only with version 0.4 or 2.3.
    boolean v03 = "structure".equalsIgnoreCase(root);
    boolean v04v23 = "structure-backup".equalsIgnoreCase(root);
    if (!v03 && !v04v23)
      throw new XMLStreamException("the xml file is of unknown format");
    CharArray version = getMandatoryAttribute(reader, "version");
    if (v03)
      throw new XMLStreamException("unsupported backup file version - made with Structure 0.3 or earlier version?");
    else if (v04v23 && !version.equals("0.4") && !version.equals("2.3"))
      throw new XMLStreamException("unsupported backup file version " + version);
  }

  @Override
  protected void readStructureItemProperties(XMLStreamReader reader) throws XMLStreamException {
    // The 2.x format has no item properties, so the callback receives an empty list.
    myCallback.processStructureItemProperties(Collections.emptyList());
  }

  /**
   * The 2.x format has no owner or permission data, so this hook and readPermissions2 both return
   * null.
   */
  @Override
  protected UserReference readOwner2(@NotNull XMLStreamReader reader) throws XMLStreamException {
    return null;
  }

  @Override
  protected List<EntityPermission> readPermissions2(@NotNull XMLStreamReader reader) throws XMLStreamException {
    return null;
  }

  /**
   * These sections are not read from 2.x files; each of these hooks does nothing.
   */
  @Override
  protected void readConfiguration(XMLStreamReader reader) throws XMLStreamException {}

  @Override
  protected void readAttributeSettings(XMLStreamReader reader) throws XMLStreamException {}

  @Override
  protected void readDarkFeatures(XMLStreamReader reader) throws XMLStreamException {}

  @Override
  protected void readExtensions(XMLStreamReader reader) throws XMLStreamException {}

  @Override
  protected void readNotes(XMLStreamReader reader) throws XMLStreamException {}

  @Override
  protected void readStructureFields(XMLStreamReader reader) throws XMLStreamException {}

  @Override
  protected void readGenericItemHistory(XMLStreamReader reader) throws XMLStreamException {}

  /**
   * Manual adjustments are not read from 2.x files; null is returned.
   */
  @Override
  protected ManualAdjustments readManualAdjustments(XMLStreamReader reader, long structureId, Set<String> projectKeys,
    ItemIdentitySet invalidItems) throws XMLStreamException {
    return null;
  }
}
