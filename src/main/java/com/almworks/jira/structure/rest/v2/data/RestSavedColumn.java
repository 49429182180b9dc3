/*
 * Converts a saved column, together with its source, into a REST object. Empty parameter maps and
 * false flags are stored as null rather than as values.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.savedcolumn.DecomposedColumnId;
import com.almworks.jira.structure.savedcolumn.SavedColumn;
import com.almworks.jira.structure.savedcolumn.SavedColumnContext;
import com.almworks.jira.structure.savedcolumn.SavedColumnSource;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class RestSavedColumn {
  public String composedId;
  public String listId;
  public String name;
  public String description;
  public String type;
  public Map<String, Object> params;
  public Boolean shouldOpenConfigurator;
  public Boolean featured;
  public Boolean editable;

  public static RestSavedColumn fromSavedColumn(SavedColumn column, SavedColumnSource source, SavedColumnContext context) {
    RestSavedColumn rc = new RestSavedColumn();
    rc.composedId = DecomposedColumnId.toString(source.getId(), column.getId(), false);
    // Joins the source id and the column's list key with a slash, e.g. source "s" and key "k" give
    // "s/k".
    rc.listId = source.getId() + "/" + column.getListKey();
    rc.name = column.getName();
    rc.description = column.getDescription();
    rc.type = column.getType();
    // Copies the parameters into a LinkedHashMap, which keeps the source map's iteration order. An
    // empty copy is replaced by null.
    rc.params = nullIfEmpty(new LinkedHashMap<>(column.getParameters()));
    rc.shouldOpenConfigurator = nullIfFalse(column.shouldOpenConfigurator());
    rc.featured = nullIfFalse(column.isFeatured());
    // Editability is decided by the source, using the caller's context, not by the column itself.
    rc.editable = nullIfFalse(source.isEditable(column.getId(), context));
    return rc;
  }

  @Nullable
  private static <K, V> Map<K, V> nullIfEmpty(Map<K, V> map) {
    return map.isEmpty() ? null : map;
  }

  @Nullable
  private static Boolean nullIfFalse(boolean value) {
    // Maps false to null and true to Boolean.TRUE, so only a true flag ever has a value.
    return !value ? null : true;
  }
}
