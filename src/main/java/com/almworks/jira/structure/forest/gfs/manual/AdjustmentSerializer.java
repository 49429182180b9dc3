/*
 * Converts manual adjustments to and from the plain maps, lists, strings and numbers that
 * StructureUtil turns into JSON. toJson and fromJson handle a whole ManualAdjustments list,
 * passing each entry through toStored or fromStored, which use the private helpers for row
 * identities, fragments and item ids. Bad input surfaces as IllegalArgumentException, which
 * ManualAdjustmentService.getAdjustments catches to log and return null. The version is kept out
 * of the JSON, and the caller supplies it when reading.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns adjustments into maps and lists that go into JSON, and back. A row identity is stored as
 * "zero", "missing", a row id, or a list of path steps; a step is a row id or a map with the item,
 * its semantics and whether it is persistent.
 */
public class AdjustmentSerializer {
  /**
   * Only static methods are offered, so no instance is ever made.
   */
  private AdjustmentSerializer() {
  }

  /**
   * @param data what became of the adjustment, added as "applied" and "rows" if given
   */
  @NotNull
  public static Map<String, Object> toStored(@NotNull Adjustment adjustment, @Nullable AdjustmentTransientData data) {
    // A LinkedHashMap keeps insertion order, so the JSON lists type first, then moved or fragment,
    // the three positions and, last, the transient fields.
    Map<String, Object> r = new LinkedHashMap<>();
    if (adjustment instanceof Adjustment.Add) {
      r.put("type", "add");
      r.put("fragment", toStored(((Adjustment.Add) adjustment).getFragment()));
    } else {
      r.put("type", "move");
      r.put("moved", toStored(((Adjustment.Move) adjustment).getMoved()));
    }
    r.put("under", toStored(adjustment.getUnder()));
    r.put("after", toStored(adjustment.getAfter()));
    r.put("before", toStored(adjustment.getBefore()));
    // The transient result is written only when given; toJson passes null, so stored records carry
    // no "applied" or "rows", and fromStored never reads them.
    if (data != null) {
      r.put("applied", data.isApplied());
      r.put("rows", data.getRows().toList());
    }
    return r;
  }

  /**
   * @throws IllegalArgumentException if the map is not a stored adjustment
   */
  @NotNull
  public static Adjustment fromStored(@NotNull Map<?, ?> stored) {
    // The positions are parsed before the type is checked, so a bad position is reported even when
    // the type is also wrong.
    RowIdentity under = rowIdentity(stored.get("under"));
    RowIdentity after = rowIdentity(stored.get("after"));
    RowIdentity before = rowIdentity(stored.get("before"));
    Object type = stored.get("type");
    // The type must match exactly; a missing type gives "bad adjustment type null".
    if ("add".equals(type)) return new Adjustment.Add(fragment(stored.get("fragment")), under, after, before);
    if ("move".equals(type)) return new Adjustment.Move(rowIdentity(stored.get("moved")), under, after, before);
    throw new IllegalArgumentException("bad adjustment type " + type);
  }

  @NotNull
  public static String toJson(@NotNull ManualAdjustments adjustments) {
    List<Object> list = new ArrayList<>();
    for (Adjustment adjustment : adjustments.getAdjustments()) {
      list.add(toStored(adjustment, null));
    }
    return StructureUtil.toJson(list);
  }

  /**
   * @throws IllegalArgumentException if the text is not stored adjustments
   */
  @NotNull
  public static ManualAdjustments fromJson(int version, @Nullable String json) {
    List<Adjustment> adjustments = new ArrayList<>();
    // If fromJson yields null, the loop runs over an empty list and the result has no adjustments
    // under the given version.
    List<?> list = StructureUtil.fromJson(json, List.class);
    for (Object stored : list == null ? Collections.emptyList() : list) {
      // One bad element fails the whole read rather than being skipped.
      if (!(stored instanceof Map)) throw new IllegalArgumentException("bad adjustment " + stored);
      adjustments.add(fromStored((Map<?, ?>) stored));
    }
    return new ManualAdjustments(version, adjustments);
  }

  private static Object toStored(RowIdentity identity) {
    // A simple identity becomes its bare row id, read back by the Number branch of rowIdentity.
    if (identity instanceof RowIdentity.Simple) return ((RowIdentity.Simple) identity).getRowId();
    if (identity instanceof ItemPath) {
      List<Object> path = new ArrayList<>();
      for (ItemPath.RowSpec spec : ((ItemPath) identity).getPath()) {
        if (spec instanceof ItemPath.RowIdSpec) {
          path.add(((ItemPath.RowIdSpec) spec).getRowId());
        } else {
          ItemPath.ItemIdSpec idSpec = (ItemPath.ItemIdSpec) spec;
          Map<String, Object> step = new LinkedHashMap<>();
          // The item id is kept as text and parsed again by itemId on reading.
          step.put("item", idSpec.getItemId().toString());
          step.put("semantics", idSpec.getSemantics());
          step.put("persistent", idSpec.isPersistent());
          path.add(step);
        }
      }
      return path;
    }
    // Any other identity is stored by its toString(), but rowIdentity reads back only "zero" and
    // "missing", so other text cannot be read again.
    return identity.toString();
  }

  private static RowIdentity rowIdentity(Object stored) {
    // JSON numbers may arrive as any Number subclass; longValue accepts them all, truncating a
    // fraction.
    if (stored instanceof Number) return new RowIdentity.Simple(((Number) stored).longValue());
    if ("zero".equals(stored)) return RowIdentity.Zero.ZERO;
    if ("missing".equals(stored)) return RowIdentity.Missing.MISSING;
    if (stored instanceof List) {
      List<ItemPath.RowSpec> path = new ArrayList<>();
      for (Object step : (List<?>) stored) {
        if (step instanceof Number) {
          path.add(new ItemPath.RowIdSpec(((Number) step).longValue()));
        } else if (step instanceof Map) {
          Map<?, ?> map = (Map<?, ?>) step;
          // Only Boolean.TRUE counts as persistent, so a missing flag or the string "true" reads
          // as false.
          path.add(new ItemPath.ItemIdSpec(itemId(map.get("item")), StructureUtil.lv(map.get("semantics"), 0),
            Boolean.TRUE.equals(map.get("persistent"))));
        } else {
          throw new IllegalArgumentException("bad path step " + step);
        }
      }
      return new ItemPath(path);
    }
    throw new IllegalArgumentException("bad row identity " + stored);
  }

  private static List<Object> toStored(ItemForest fragment) {
    Forest forest = fragment.getForest();
    List<Object> rows = new ArrayList<>(forest.size());
    for (int i = 0; i < forest.size(); i++) {
      StructureRow row = fragment.getRow(forest.getRow(i));
      // Each row is stored as [item id text, depth, semantics] in forest order; row ids are left
      // out because fragment() numbers rows anew.
      rows.add(Arrays.asList(row.getItemId().toString(), forest.getDepth(i), row.getSemantics()));
    }
    return rows;
  }

  private static ItemForest fragment(Object stored) {
    if (!(stored instanceof List)) throw new IllegalArgumentException("bad fragment " + stored);
    LongArray rows = new LongArray();
    IntArray depths = new IntArray();
    Map<Long, StructureRow> rowMap = new HashMap<>();
    for (Object entry : (List<?>) stored) {
      List<?> list = entry instanceof List ? (List<?>) entry : null;
      if (list == null || list.size() < 3) throw new IllegalArgumentException("bad fragment row " + entry);
      // Rows are numbered from 1 in list order: entries [a,0,0], [b,1,0], [c,0,0] become rows 1,
      // 2, 3 at depths 0, 1, 0.
      long rowId = rows.size() + 1;
      rows.add(rowId);
      depths.add((int) StructureUtil.lv(list.get(1), 0));
      rowMap.put(rowId, SimpleRow.create(rowId, itemId(list.get(0)), StructureUtil.lv(list.get(2), 0), null));
    }
    return ImmutableItemForest.of(new ArrayForest(rows, depths), rowMap);
  }

  private static ItemIdentity itemId(Object stored) {
    try {
      // A null entry passes null to ItemIdentity.parse. ParseException is rethrown as
      // IllegalArgumentException with its message, so every read failure has one unchecked type.
      return ItemIdentity.parse(stored == null ? null : stored.toString());
    } catch (ParseException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }
}
