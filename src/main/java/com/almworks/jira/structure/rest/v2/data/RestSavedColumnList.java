/*
 * Builds the REST form of a saved column list. Each column is converted through
 * RestSavedColumn.fromSavedColumn with the same source and context, and the list gets an id
 * composed from its source.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.savedcolumn.SavedColumnContext;
import com.almworks.jira.structure.savedcolumn.SavedColumnList;
import com.almworks.jira.structure.savedcolumn.SavedColumnSource;

import java.util.List;
import java.util.stream.Collectors;

public class RestSavedColumnList {
  public String id;
  public String sourceId;
  public String name;
  public List<RestSavedColumn> columns;
  public Boolean createSupported;

  public RestSavedColumnList(String sourceId, String listKey, String name, List<RestSavedColumn> columns, boolean createSupported) {
    // Uses the same slash-joined format as RestSavedColumn.listId, e.g. source "s" and list key
    // "k" give "s/k".
    this.id = sourceId + "/" + listKey;
    this.sourceId = sourceId;
    this.name = name;
    this.columns = columns;
    // A false value is stored as null and a true value as true.
    this.createSupported = !createSupported ? null : true;
  }

  public static RestSavedColumnList fromColumnList(SavedColumnSource columnSource, SavedColumnList columnList, SavedColumnContext context) {
    String sourceId = columnSource.getId();
    // The result list keeps the order in which getColumns returns the columns.
    List<RestSavedColumn> restColumns = columnList.getColumns().stream().map(cp ->
            RestSavedColumn.fromSavedColumn(cp, columnSource, context)).collect(Collectors.toList());
    return new RestSavedColumnList(sourceId, columnList.getKey(), columnList.getName(), restColumns, columnList.isCreateSupported());
  }
}
