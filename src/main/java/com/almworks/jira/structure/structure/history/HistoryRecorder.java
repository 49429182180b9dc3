/*
 * Turns a list of forest changes into a stored history entry, and answers history queries over the
 * stored entries. record replays each change on a copy of the earlier forest, keeping the forest
 * from before each step so that toChange can read where rows were. store then writes the entry
 * row, one row for each change, and index rows for the issues in the changed forests and for those
 * issues' projects; listeners get the entry after it is stored. getEntries narrows entry rows by
 * timestamp in the database and applies every other condition in memory. Deletion removes change
 * rows, index rows and entry rows together, in chunks of ids.
 */
package com.almworks.jira.structure.structure.history;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryQuery;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.db.HistoryChangeAO;
import com.almworks.jira.structure.db.HistoryEntryAO;
import com.almworks.jira.structure.db.HistoryIssueAO;
import com.almworks.jira.structure.db.HistoryProjectAO;
import com.almworks.jira.structure.structure.Encoder;
import com.almworks.structure.commons.db.AOHelper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import net.java.ao.DBParam;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Keeps the history of the structures' forests: an entry for each change of a forest, with the
 * rows that were added, moved or removed and where they were and went. The entry of version V of
 * structure S has the id S * 2^32 + V. The issues and projects an entry touches are indexed.
 */
public class HistoryRecorder implements HistoryService {
  private static final Logger logger = LoggerFactory.getLogger(HistoryRecorder.class);
  /**
   * Caps how many ids go into one IN condition when deleting or when looking up index rows; 1200
   * ids are split into chunks of 500, 500 and 200.
   */
  private static final int CHUNK = 500;

  private final AOHelper myAO;
  private final RowManager myRowManager;
  private final IssueManager myIssueManager;
  /**
   * Copy-on-write, so a listener can be added while record is iterating over the listeners without
   * a concurrent-modification failure.
   */
  private final List<Consumer<HistoryEntry>> myListeners = new CopyOnWriteArrayList<>();

  public HistoryRecorder(AOHelper ao, RowManager rowManager, IssueManager issueManager) {
    myAO = ao;
    myRowManager = rowManager;
    myIssueManager = issueManager;
  }

  public static long entryId(long structureId, int version) {
    // Puts the structure id in the high 32 bits and the version in the low 32. Structure 3,
    // version 7 gives 3 * 4294967296 + 7 = 12884901895. load and getEntries split the id back with
    // >>> 32 and an int cast, which reverses this only for a non-negative version.
    return (structureId << 32) + version;
  }

  /**
   * Each recorded entry is handed to the listener.
   */
  public void addListener(@NotNull Consumer<HistoryEntry> listener) {
    myListeners.add(listener);
  }

  /**
   * Records the changes that turned the forest {@code before} into version {@code version}.
   */
  @NotNull
  public HistoryEntry record(long structureId, int prevVersion, int version, @NotNull Forest before,
    @NotNull List<ForestChange> changes, @Nullable String userKey, @Nullable Long synchronizer)
  {
    // Works on a copy so the caller's forest is not changed as each change is applied. A forest
    // that is not an ArrayForest is rebuilt from its rows and depths.
    ArrayForest forest = before instanceof ArrayForest ? ((ArrayForest) before).copy() : new ArrayForest(before.getRows(), before.getDepths());
    List<ChangeRecord> recorded = new ArrayList<>();
    for (ForestChange change : changes) {
      // Snapshot taken before applying the change, because Remove and Move record the rows' old
      // parent path and preceding sibling, and those are gone from the forest once the change is
      // applied.
      ArrayForest was = forest.copy();
      change.apply(forest);
      ChangeRecord c = toChange(change, was, forest);
      // A change of an unhandled kind, or an empty remove or move, yields null and is left out of
      // the entry.
      if (c != null) recorded.add(c);
    }
    Entry entry = new Entry(structureId, version, prevVersion, System.currentTimeMillis(), userKey, synchronizer, recorded);
    // The entry is stored before listeners run. A RuntimeException from one listener is logged,
    // and the remaining listeners still get the entry.
    store(entry);
    for (Consumer<HistoryEntry> listener : myListeners) {
      try {
        listener.accept(entry);
      } catch (RuntimeException e) {
        logger.warn("history listener " + listener + " failed", e);
      }
    }
    return entry;
  }

  @Nullable
  private static ChangeRecord toChange(ForestChange change, Forest was, Forest now) {
    if (change instanceof ForestChange.Add) {
      ForestChange.Add add = (ForestChange.Add) change;
      // For an add, the destination path is read from the forest after the change, where the
      // parent row exists. The from-fields stay null, since the rows had no earlier place.
      return new ChangeRecord(HistoryEntry.Operation.ADD, add.getAddedForest(), null, null,
        path(now, add.getUnder()), single(add.getAfter()), 0, null);
    }
    if (change instanceof ForestChange.Remove) {
      LongList rows = ((ForestChange.Remove) change).getRemovedRows();
      if (rows.isEmpty()) return null;
      long first = rows.get(0);
      // The position comes from the first removed row in the forest before removal, so the path
      // and the preceding sibling describe where the removed block sat. The recorded forest holds
      // the subtree of every removed row.
      return new ChangeRecord(HistoryEntry.Operation.REMOVE, subtrees(was, rows), path(was, was.getParent(first)),
        single(was.getPrecedingSibling(first)), null, null, 0, null);
    }
    if (change instanceof ForestChange.Move) {
      ForestChange.Move move = (ForestChange.Move) change;
      if (move.getMovedRows().isEmpty()) return null;
      long first = move.getMovedRows().get(0);
      // The moved subtrees are read from the new forest, as they now sit. The from-position comes
      // from the first moved row in the old forest, and the to-position comes from the change's
      // own target.
      return new ChangeRecord(HistoryEntry.Operation.MOVE, subtrees(now, move.getMovedRows()), path(was, was.getParent(first)),
        single(was.getPrecedingSibling(first)), path(now, move.getUnder()), single(move.getAfter()), 0, null);
    }
    if (change instanceof ForestChange.Reorder) {
      ForestChange.Reorder reorder = (ForestChange.Reorder) change;
      LongList path = path(now, reorder.getUnder());
      // Only the reordered children are recorded, all at depth 0, as a move within one parent. The
      // path is the same on both sides, and no preceding sibling is kept.
      return new ChangeRecord(HistoryEntry.Operation.MOVE, new ArrayForest(reorder.getChildren(), new IntArray(new int[reorder.getChildren().size()])),
        path, null, path, null, 0, null);
    }
    return null;
  }

  /**
   * @return the rows from a root down to the row, the row included; empty for 0
   */
  @NotNull
  private static LongList path(Forest forest, long row) {
    LongArray path = new LongArray();
    // Walks up through parents until it reaches a non-positive id, inserting each row at the front
    // so the root comes first. For row 9 under 5 under root 2, the result is [2, 5, 9].
    for (long r = row; r > 0; r = forest.getParent(r)) path.insert(0, r);
    return path;
  }

  @Nullable
  private static LongList single(long row) {
    // A non-positive id, meaning no sibling or no target, becomes null rather than a one-element
    // list.
    return row > 0 ? LongArray.create(row) : null;
  }

  /**
   * @return the subtrees of the rows, with depths counted from each subtree's root
   */
  @NotNull
  private static Forest subtrees(Forest forest, LongList roots) {
    LongArray rows = new LongArray();
    IntArray depths = new IntArray();
    for (int i = 0; i < roots.size(); i++) {
      int index = forest.indexOf(roots.get(i));
      // Roots that are not in the forest are skipped.
      if (index < 0) continue;
      int base = forest.getDepth(index);
      // getSubtreeEnd is the index just past the last descendant, so this loop copies the root and
      // its whole subtree. With a root at depth 2 and its children at depth 3, the copies get
      // depths 0 and 1.
      for (int j = index; j < forest.getSubtreeEnd(index); j++) {
        rows.add(forest.getRow(j));
        depths.add(forest.getDepth(j) - base);
      }
    }
    return new ArrayForest(rows, depths, true);
  }

  /**
   * Stores an entry made elsewhere, as when a backup is restored; an entry with the same id is
   * replaced.
   */
  public void store(@NotNull Entry entry) {
    long hid = entryId(entry.myStructureId, entry.myVersion);
    // Clears any entry, change and index rows already stored under this id, so storing the same
    // entry again replaces it rather than adding a second copy.
    delete(LongArray.create(hid));
    myAO.create(HistoryEntryAO.class,
      new DBParam(HistoryEntryAO.ID, hid),
      new DBParam(HistoryEntryAO.PREV_VERSION, entry.myPrevVersion),
      new DBParam(HistoryEntryAO.TIMESTAMP, entry.myTimestamp),
      new DBParam(HistoryEntryAO.USER_KEY, entry.myUserKey),
      new DBParam(HistoryEntryAO.SYNCHRONIZER, entry.mySynchronizer));
    // Collected in a set, so each issue gets one index row for each entry, even when it appears in
    // several changes.
    Set<Long> issues = new HashSet<>();
    for (ChangeRecord c : entry.myChanges) {
      myAO.create(HistoryChangeAO.class,
        new DBParam(HistoryChangeAO.HID, hid),
        new DBParam(HistoryChangeAO.OPERATION, c.myOperation.ordinal()),
        new DBParam(HistoryChangeAO.FOREST, Encoder.encodeForest(c.myForest)),
        new DBParam(HistoryChangeAO.PATH_FROM, Encoder.encodeLongList(c.myPathFrom)),
        new DBParam(HistoryChangeAO.AFTER_FROM, Encoder.encodeLongList(c.myAfterFrom)),
        new DBParam(HistoryChangeAO.PATH_TO, Encoder.encodeLongList(c.myPathTo)),
        new DBParam(HistoryChangeAO.AFTER_TO, Encoder.encodeLongList(c.myAfterTo)),
        new DBParam(HistoryChangeAO.DIRECTION, c.myDirection),
        new DBParam(HistoryChangeAO.ORIGINAL_ROWS, Encoder.encodeLongList(c.myOriginalRows)));
      for (int i = 0; i < c.myForest.size(); i++) {
        // A row whose item is not an issue, or that cannot be resolved, gives null and is not
        // indexed.
        Long issue = issueOf(c.myForest.getRow(i));
        if (issue != null) issues.add(issue);
      }
    }
    Set<Long> projects = new HashSet<>();
    for (Long issueId : issues) {
      myAO.create(HistoryIssueAO.class, new DBParam(HistoryIssueAO.HID, hid), new DBParam(HistoryIssueAO.ISSUE_ID, issueId));
      Issue issue = myIssueManager.getIssueObject(issueId);
      // projects.add returns false for a project already seen, so each project gets one row for
      // each entry. An issue that cannot be loaded, or that has no project, is indexed only as an
      // issue.
      if (issue != null && issue.getProjectId() != null && projects.add(issue.getProjectId())) {
        myAO.create(HistoryProjectAO.class, new DBParam(HistoryProjectAO.HID, hid), new DBParam(HistoryProjectAO.PROJECT_ID, issue.getProjectId()));
      }
    }
  }

  @Nullable
  private Long issueOf(long row) {
    try {
      ItemIdentity item = myRowManager.getRow(row).getItemId();
      return CoreIdentities.isIssue(item) ? item.getLongId() : null;
    } catch (Exception e) {
      return null;
    }
  }

  public void deleteEntriesBefore(long timestamp) {
    LongArray hids = new LongArray();
    // Only entries strictly older than the timestamp are selected; an entry with exactly that
    // timestamp is kept.
    for (HistoryEntryAO ao : myAO.find(HistoryEntryAO.class, AOHelper.whereLt(HistoryEntryAO.TIMESTAMP, timestamp))) {
      hids.add(ao.getID());
    }
    delete(hids);
    logger.info("deleted " + hids.size() + " structure history entries older than " + new Date(timestamp));
  }

  /**
   * Deletes the whole history of the structure.
   */
  public void deleteHistory(long structureId) {
    LongArray hids = new LongArray();
    // Relies on the id layout: every version of structure S lies in the range [entryId(S, 0),
    // entryId(S + 1, 0)), so one range query finds the structure's whole history.
    for (HistoryEntryAO ao : myAO.find(HistoryEntryAO.class, AOHelper.whereGtEq(HistoryEntryAO.ID, entryId(structureId, 0)),
      AOHelper.whereLt(HistoryEntryAO.ID, entryId(structureId + 1, 0))))
    {
      hids.add(ao.getID());
    }
    delete(hids);
  }

  private void delete(LongList hids) {
    for (int from = 0; from < hids.size(); from += CHUNK) {
      List<Long> chunk = new ArrayList<>();
      for (int i = from; i < Math.min(hids.size(), from + CHUNK); i++) chunk.add(hids.get(i));
      // For each chunk, the change and index rows, which point at entries through their HID, are
      // deleted before the entry rows themselves.
      myAO.delete(HistoryChangeAO.class, AOHelper.whereIn(HistoryChangeAO.HID, chunk));
      myAO.delete(HistoryIssueAO.class, AOHelper.whereIn(HistoryIssueAO.HID, chunk));
      myAO.delete(HistoryProjectAO.class, AOHelper.whereIn(HistoryProjectAO.HID, chunk));
      myAO.delete(HistoryEntryAO.class, AOHelper.whereIn(HistoryEntryAO.ID, chunk));
    }
  }

  /**
   * The entries of the query, oldest first; with a limit, the newest that many.
   */
  @NotNull
  @Override
  public List<HistoryEntry> getEntries(@NotNull HistoryQuery query) {
    List<AOHelper.Where> where = new ArrayList<>();
    // The timestamp bounds are applied in the database, with from inclusive and to exclusive. All
    // other conditions are checked for each entry in the loop below.
    if (query.from != null) where.add(AOHelper.whereGtEq(HistoryEntryAO.TIMESTAMP, query.from.getTime()));
    if (query.to != null) where.add(AOHelper.whereLt(HistoryEntryAO.TIMESTAMP, query.to.getTime()));
    // Issue and project conditions are resolved once, into sets of entry ids taken from the index
    // tables; a null set means there is no such condition.
    Set<Long> isIssueHids = query.isIssues == null ? null : hids(HistoryIssueAO.class, HistoryIssueAO.ISSUE_ID, query.isIssues);
    Set<Long> notIssueHids = query.notIssues == null ? null : hids(HistoryIssueAO.class, HistoryIssueAO.ISSUE_ID, query.notIssues);
    Set<Long> isProjectHids = query.isProjects == null ? null : hids(HistoryProjectAO.class, HistoryProjectAO.PROJECT_ID, query.isProjects);
    Set<Long> notProjectHids = query.notProjects == null ? null : hids(HistoryProjectAO.class, HistoryProjectAO.PROJECT_ID, query.notProjects);
    List<HistoryEntryAO> found = new ArrayList<>(myAO.find(HistoryEntryAO.class, where.toArray(new AOHelper.Where[0])));
    // Sorted by time and then by id, so entries with the same timestamp always come out in the
    // same order, and the limit always trims the oldest.
    found.sort(Comparator.comparingLong(HistoryEntryAO::getTimestamp).thenComparingLong(HistoryEntryAO::getID));
    LinkedList<HistoryEntry> r = new LinkedList<>();
    for (HistoryEntryAO ao : found) {
      long hid = ao.getID();
      long structureId = hid >>> 32;
      if (!matches(query.isStructures, query.notStructures, structureId)) continue;
      if (!matchesSynchronizer(query.isSynchronizers, query.notSynchronizers, ao.getSynchronizer())) continue;
      // An empty isUsers list counts as no condition. An empty isStructures list, passed to
      // matches, rejects every entry.
      if (query.isUsers != null && !query.isUsers.isEmpty() && !query.isUsers.contains(ao.getUserKey())) continue;
      if (query.notUsers != null && query.notUsers.contains(ao.getUserKey())) continue;
      // && binds tighter than ||, so an entry is skipped when it is missing from the required set
      // or present in the excluded set.
      if (isIssueHids != null && !isIssueHids.contains(hid) || notIssueHids != null && notIssueHids.contains(hid)) continue;
      if (isProjectHids != null && !isProjectHids.contains(hid) || notProjectHids != null && notProjectHids.contains(hid)) continue;
      // Change rows are loaded only for entries that passed the checks above, since load runs a
      // query of its own for each entry.
      Entry entry = load(ao);
      if (entry.matches(query) && matchesAncestors(entry, query)) {
        r.add(entry);
        // Keeps at most limit entries by dropping the oldest as newer ones arrive. With limit 2
        // and entries a, b, c, the result is [b, c]; limit 0 gives an empty list.
        if (query.limit != null && r.size() > query.limit) r.removeFirst();
      }
    }
    return new ArrayList<>(r);
  }

  /**
   * The items above the changed rows (on the paths from and to) must include one of the "is"
   * ancestors and none of the "not" ones.
   */
  private boolean matchesAncestors(Entry entry, HistoryQuery query) {
    if (query.isAncestors == null && query.notAncestors == null) return true;
    Set<ItemIdentity> items = new HashSet<>();
    for (ChangeRecord c : entry.myChanges) {
      for (LongList path : Arrays.asList(c.myPathFrom, c.myPathTo)) {
        if (path == null) continue;
        for (int i = 0; i < path.size(); i++) {
          try {
            // The items of every row on both the from-path and the to-path are gathered into one
            // set.
            items.add(myRowManager.getRow(path.get(i)).getItemId());
          } catch (RuntimeException e) {
            // a row that is gone has no item to match
          }
        }
      }
    }
    // A non-null but empty isAncestors list is disjoint from every set, so it rejects every entry.
    if (query.isAncestors != null && Collections.disjoint(items, query.isAncestors)) return false;
    return query.notAncestors == null || Collections.disjoint(items, query.notAncestors);
  }

  private static boolean matches(@Nullable LongList is, @Nullable LongList not, @Nullable Long value) {
    // A null value fails any is-list but passes any not-list.
    if (is != null && (value == null || !is.contains(value))) return false;
    return not == null || value == null || !not.contains(value);
  }

  /**
   * -1 stands for any synchronizer, -2 for none.
   */
  private static boolean matchesSynchronizer(@Nullable LongList is, @Nullable LongList not, @Nullable Long synchronizer) {
    // An entry without a synchronizer (null or 0) is tested as -2. One with synchronizer 7 is
    // tested as both 7 and -1, so is = [-1] accepts it and not = [-1] rejects it.
    long[] values = synchronizer == null || synchronizer == 0 ? new long[] {-2} : new long[] {synchronizer, -1};
    // With no is-list, every entry starts out accepted, and only the not-list can reject it.
    boolean inIs = is == null;
    boolean inNot = false;
    for (long value : values) {
      inIs |= is != null && is.contains(value);
      inNot |= not != null && not.contains(value);
    }
    return inIs && !inNot;
  }

  private Set<Long> hids(Class<? extends net.java.ao.RawEntity<Long>> type, String column, LongList values) {
    Set<Long> hids = new HashSet<>();
    List<Long> list = new ArrayList<>();
    for (int i = 0; i < values.size(); i++) list.add(values.get(i));
    for (int from = 0; from < list.size(); from += CHUNK) {
      // Each chunk of values becomes one IN query; the entry ids found are merged into one set,
      // which removes duplicates.
      for (net.java.ao.RawEntity<Long> ao : myAO.find(type, AOHelper.whereIn(column, list.subList(from, Math.min(list.size(), from + CHUNK))))) {
        // getEntries passes only the issue and project index types here, and both give the entry
        // id through getHid.
        hids.add(ao instanceof HistoryIssueAO ? ((HistoryIssueAO) ao).getHid() : ((HistoryProjectAO) ao).getHid());
      }
    }
    return hids;
  }

  private Entry load(HistoryEntryAO ao) {
    List<ChangeRecord> changes = new ArrayList<>();
    List<HistoryChangeAO> found = new ArrayList<>(myAO.find(HistoryChangeAO.class, AOHelper.whereEq(HistoryChangeAO.HID, ao.getID())));
    // Change rows are read back in id order, which decides the order of the entry's changes.
    found.sort(Comparator.comparingLong(HistoryChangeAO::getId));
    for (HistoryChangeAO c : found) {
      try {
        // A change row that fails to decode is logged and left out, so the entry is still returned
        // with its other changes.
        changes.add(new ChangeRecord(HistoryEntry.Operation.values()[c.getOperation()], Encoder.decodeForest(c.getForest()),
          decode(c.getPathFrom()), decode(c.getAfterFrom()), decode(c.getPathTo()), decode(c.getAfterTo()),
          c.getDirection() == null ? 0 : c.getDirection(), decode(c.getOriginalRows())));
      } catch (IOException | RuntimeException e) {
        logger.warn("broken history change " + c.getId(), e);
      }
    }
    // The structure id and the version are split back out of the entry id.
    return new Entry(ao.getID() >>> 32, (int) ao.getID(), ao.getPrevVersion(), ao.getTimestamp(), ao.getUserKey(),
      ao.getSynchronizer(), changes);
  }

  @Nullable
  private static LongList decode(@Nullable String encoded) throws IOException {
    return encoded == null ? null : Encoder.decodeLongList(encoded);
  }

  /**
   * A version step of a structure's forest.
   */
  public static class Entry implements HistoryEntry {
    final long myStructureId;
    final int myVersion;
    final int myPrevVersion;
    final long myTimestamp;
    final String myUserKey;
    final Long mySynchronizer;
    final List<ChangeRecord> myChanges;

    public Entry(long structureId, int version, int prevVersion, long timestamp, @Nullable String userKey,
      @Nullable Long synchronizer, @NotNull List<ChangeRecord> changes)
    {
      myStructureId = structureId;
      myVersion = version;
      myPrevVersion = prevVersion;
      myTimestamp = timestamp;
      myUserKey = userKey;
      // Both 0 and null mean no synchronizer, so getSynchronizer returns either null or a non-zero
      // id.
      mySynchronizer = synchronizer == null || synchronizer == 0 ? null : synchronizer;
      myChanges = changes;
    }

    public long getStructureId() {
      return myStructureId;
    }

    public int getVersion() {
      return myVersion;
    }

    public long getTimestamp() {
      return myTimestamp;
    }

    @Nullable
    public String getUserKey() {
      return myUserKey;
    }

    @NotNull
    @Override
    public List<HistoryEntry.Change> getChanges() {
      return Collections.unmodifiableList(myChanges);
    }

    @Nullable
    @Override
    public Long getSynchronizer() {
      return mySynchronizer;
    }

    /**
     * The conditions of the query on the changes: their operations, and the items above their rows.
     */
    boolean matches(HistoryQuery query) {
      if (query.operations != null) {
        Set<HistoryEntry.Operation> operations = new HashSet<>();
        query.operations.forEach(operations::add);
        // An entry passes when at least one of its changes has one of the listed operations. A
        // null operations list accepts every entry.
        if (myChanges.stream().noneMatch(c -> operations.contains(c.myOperation))) return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return "history(" + myStructureId + "@" + myVersion + ", " + myChanges + ")";
    }
  }

  /**
   * One change of an entry. Paths run from a root to the parent of the rows; "after" is the
   * preceding sibling, if any.
   */
  public static class ChangeRecord implements HistoryEntry.Change {
    final HistoryEntry.Operation myOperation;
    final Forest myForest;
    final LongList myPathFrom;
    final LongList myAfterFrom;
    final LongList myPathTo;
    final LongList myAfterTo;
    final int myDirection;
    final LongList myOriginalRows;

    public ChangeRecord(@NotNull HistoryEntry.Operation operation, @NotNull Forest forest, @Nullable LongList pathFrom,
      @Nullable LongList afterFrom, @Nullable LongList pathTo, @Nullable LongList afterTo, int direction,
      @Nullable LongList originalRows)
    {
      myOperation = operation;
      myForest = forest;
      myPathFrom = pathFrom;
      myAfterFrom = afterFrom;
      myPathTo = pathTo;
      myAfterTo = afterTo;
      myDirection = direction;
      myOriginalRows = originalRows;
    }

    @NotNull
    @Override
    public HistoryEntry.Operation getOperation() {
      return myOperation;
    }

    @NotNull
    @Override
    public Forest getForest() {
      return myForest;
    }

    @NotNull
    @Override
    public LongList getPathFrom() {
      // A missing from-path reads as an empty list, while the other list getters return null when
      // the value is missing.
      return myPathFrom == null ? LongList.EMPTY : myPathFrom;
    }

    @Nullable
    public LongList getAfterFrom() {
      return myAfterFrom;
    }

    @Nullable
    public LongList getPathTo() {
      return myPathTo;
    }

    @Nullable
    public LongList getAfterTo() {
      return myAfterTo;
    }

    public int getDirection() {
      return myDirection;
    }

    @Nullable
    public LongList getOriginalRows() {
      return myOriginalRows;
    }

    @Override
    public String toString() {
      return myOperation + ":" + myForest.getRows();
    }
  }
}
