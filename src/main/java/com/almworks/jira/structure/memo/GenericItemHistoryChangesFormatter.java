/*
 * Turns a history record's old and new field maps into one change entry for each structure field
 * whose value differs. Each entry goes to a caller-supplied mapper, and the results are collected.
 * Entry values are suppliers, so field names and deserialized values are computed only if the
 * mapper asks for them.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldValueContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the field changes of a generic item's history record: for each changed structure field,
 * its name, the values before and after ("from", "to") and their stored texts ("fromtext",
 * "totext"). Values are worked out only when read.
 */
public class GenericItemHistoryChangesFormatter {
  private final StructureFieldManager myFieldManager;
  private final ExprFieldContext myContext;
  private final StructureFieldValueContext myValueContext;

  public GenericItemHistoryChangesFormatter(StructureFieldManager fieldManager, ExprFieldContext context,
    StructureFieldValueContext valueContext)
  {
    myFieldManager = fieldManager;
    myContext = context;
    myValueContext = valueContext;
  }

  @NotNull
  public <R> List<R> formatChanges(@NotNull GenericItemHistoryRecord record, @NotNull Function<Map<String, Supplier<Object>>, R> changeMapper) {
    Map<String, Object> oldFields = GenericItemFieldsUtil.getExtendedFieldMap(record.getOldItem());
    Map<String, Object> newFields = GenericItemFieldsUtil.getExtendedFieldMap(record.getNewItem());
    // Union of field ids from both sides in sorted order. A field present on one side only shows
    // with null on the other, and entries come out sorted by id.
    TreeSet<String> fieldIds = new TreeSet<>(oldFields.keySet());
    fieldIds.addAll(newFields.keySet());
    List<R> r = new ArrayList<>();
    for (String fieldId : fieldIds) {
      Object from = oldFields.get(fieldId);
      Object to = newFields.get(fieldId);
      // Ids with no registered structure field, and fields whose stored values are equal, produce
      // no entry.
      StructureField<?> field = myFieldManager.getStructureField(fieldId);
      if (field != null && !Objects.equals(from, to)) {
        // Insertion order keeps the keys as field, from, fromtext, to, totext.
        Map<String, Supplier<Object>> change = new LinkedHashMap<>();
        change.put("field", field::getName);
        change.put("from", () -> getValue(field, from));
        change.put("fromtext", () -> from);
        change.put("to", () -> getValue(field, to));
        change.put("totext", () -> to);
        r.add(changeMapper.apply(change));
      }
    }
    return r;
  }

  /**
   * Turns a stored value into the field type's extended value. The stored object is passed as its
   * string form, or as null. For item-based types the raw and extended values are also handed to
   * LoaderCacheAccessor with the expression context.
   */
  private <T> Object getValue(StructureField<T> field, Object stored) {
    T value = field.getType().deserializeValue(stored == null ? null : stored.toString());
    Object extendedValue = field.getType().getExtendedValue(value, myValueContext);
    if (field.getType().isItemBasedFieldType()) {
      LoaderCacheAccessor.considerItemCaching(value, extendedValue, myContext);
    }
    return extendedValue;
  }
}
