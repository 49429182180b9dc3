/*
 * Parses a compact text form of a forest into an immutable ItemForest. The text is a
 * comma-separated list of rows, each written as rowId:depth:itemId with an optional fourth
 * semantics part. Row ids and depths go into two parallel arrays, which ArrayForest checks. Each
 * row is stored in a map keyed by row id and resolved through the given ItemResolver.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.rest.InvalidDataException;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ItemDeserializer {
  /**
   * Example: "5:0:42,6:1:43:2" gives row 5 at depth 0 for issue 42 with semantics 0, and row 6 at
   * depth 1 for issue 43 with semantics 2. Blank input returns the shared empty forest.
   */
  static ItemForest deserializeItemForest(String formula, ItemResolver itemResolver) throws InvalidDataException {
    if(StringUtils.isBlank(formula))
      return ImmutableItemForest.EMPTY;
    LongArray rowIds = new LongArray();
    IntArray depths = new IntArray();
    Map<Long, StructureRow> rows = new HashMap<>();
    for (String s : formula.split(",")) {
      String[] array = s.split(":");
      // Rows with fewer than three parts are rejected; parts after the fourth are ignored.
      if (array.length < 3)
        throw new InvalidDataException("cannot parse forest: " + s);
      long rowId;
      int depth;
      ItemIdentity itemId;
      long semantics;
      try {
        rowId = Long.parseLong(array[0]);
        depth = Integer.parseInt(array[1]);
        itemId = parseItemId(array[2]);
        semantics = array.length > 3 ? Long.parseLong(array[3]) : 0;
      } catch (NumberFormatException e) {
        throw new InvalidDataException("cannot parse forest: " + s);
      }
      rowIds.add(rowId);
      depths.add(depth);
      // A repeated row id replaces the earlier map entry while both ids stay in rowIds.
      rows.put(rowId, SimpleRow.create(rowId, itemId, semantics, itemResolver));
    }
    ArrayForest forest = new ArrayForest(rowIds, depths);
    String error = forest.getDiagnostics();
    // Any non-null diagnostics string from ArrayForest is raised as the error message.
    if (error != null)
      throw new InvalidDataException(error);
    return ImmutableItemForest.of(forest, rows);
  }

  private static ItemIdentity parseItemId(String source) throws InvalidDataException {
    try {
      // Decoding happens after the formula was split on ',' and ':', so these characters must be
      // URL-encoded inside an item identity.
      String decoded = StructureUtil.decodeURL(source);
      if (decoded.indexOf('/') < 0) {
        // a bare number is taken as an issue id
        return ItemIdentity.longId("com.almworks.jira.structure:type-issue", Long.parseLong(decoded));
      } else {
        // Text containing '/' is parsed as a full identity; a ParseException becomes
        // InvalidDataException.
        return ItemIdentity.parse(decoded);
      }
    } catch (ParseException e) {
      throw new InvalidDataException("cannot parse item identity " + source);
    }
  }
}
