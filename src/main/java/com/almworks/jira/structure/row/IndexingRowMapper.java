/*
 * Maps row ids onto rows of a given forest by following the original-id chain of transient rows. A
 * row maps to itself if the forest contains it. A row also maps to itself if it is a transient row
 * whose creator is in the forest. Otherwise it maps to the original row, and the loop repeats. A
 * result of 0 means the row has no mapping.
 */
package com.almworks.jira.structure.row;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.LongListHashIndex;

import org.slf4j.LoggerFactory;

public class IndexingRowMapper implements RowMapper {
  private static final ConsiderateLogger logger = new ConsiderateLogger(LoggerFactory.getLogger(IndexingRowMapper.class));
  private final RowManager myRowManager;
  private final LongListHashIndex myIndex;
  /**
   * These limits bound chain walking. myMaxJumps caps the steps, and cycle tracing starts only
   * after mySuspiciousJumps steps so that short chains do not allocate.
   */
  private final int myMaxJumps;
  private final int mySuspiciousJumps;

  public IndexingRowMapper(RowManager rowManager, Forest forest, int maxJumps, int suspiciousJumps) {
    myRowManager = rowManager;
    myIndex = new LongListHashIndex(forest.getRows());
    myMaxJumps = maxJumps;
    mySuspiciousJumps = suspiciousJumps;
  }

  @Override
  public long mapRow(long requestedRow) {
    // -1 passes through unchanged without any lookup.
    if (requestedRow == -1L) return requestedRow;
    long id = requestedRow;
    LongArray trace = null;
    for (int i = 0; i < myMaxJumps; i++) {
      if (i >= mySuspiciousJumps) {
        if (trace == null) {
          trace = new LongArray();
        }
        // Once tracing starts, each id is recorded. An id seen before means a cycle, and the log
        // shows the ids from its first occurrence onward.
        int k = trace.indexOf(id);
        trace.add(id);
        if (k >= 0) {
          logger.warn("Original ID cycle for row " + requestedRow, ": trace: " + trace.subList(k, trace.size()));
          return 0L;
        }
      }
      if (myIndex.indexOf(id) >= 0) return id;
      if (!IdPartitioning.isTransientId(id)) return 0L;
      StructureRow row;
      try {
        row = myRowManager.getRow(id);
      } catch (MissingRowException e) {
        logger.warn("Missing row in original ID chain for row " + requestedRow, ": missing row ID: " + id + ", iteration: " + i);
        return 0L;
      }
      long creatorId = TransientRow.getCreatorId(row);
      if (creatorId == 0) return 0L;
      // For example, take transient id 5, which is not in the forest. If its creator is in the
      // forest, 5 is returned. If not, and its original id is 7 and 7 is in the forest, the next
      // step returns 7.
      if (myIndex.indexOf(creatorId) != -1) return id;
      id = TransientRow.getOriginalId(row);
      if (id == 0) return 0L;
    }
    logger.warn("Max original ID chain length exceeded for row " + requestedRow, ": current row: " + id);
    return 0L;
  }

  @Override
  public Mapping map(LongList rows) {
    LongArray r = null;
    LongLongHppcOpenHashMap map = new LongLongHppcOpenHashMap();
    final int size = rows.size();
    for (int i = 0; i < size; i++) {
      final long requestedRow = rows.get(i);
      long mappedRow = mapRow(requestedRow);
      // The result list is copied only when the first row changes. Rows that map to 0 are left out
      // of both the list and the map.
      if (mappedRow != requestedRow) {
        if (r == null) {
          r = new LongArray(size);
          r.addAll(rows.subList(0, i));
        }
        if (mappedRow != 0L) {
          map.put(requestedRow, mappedRow);
          r.add(mappedRow);
        }
      } else if (r != null) {
        r.add(mappedRow);
      }
    }
    // If no row changed, the input list is reused as an identical mapping.
    if (r == null) return Mapping.identical(rows);
    return Mapping.mapped(rows, r, map);
  }
}
