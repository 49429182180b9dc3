/*
 * Converts view specifications between this JSON form and the ViewSpecification bean, in both
 * directions, column by column, carrying each column's key, name and parameters.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.util.PartiallyDeserialized;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A view specification as JSON: its columns with their key, name and parameters. Other properties
 * are kept as they came.
 */
public class RestViewSpecification extends PartiallyDeserialized {
  public List<Column> columns;

  @NotNull
  public ViewSpecification toSpec() {
    List<ViewSpecification.Column> r = new ArrayList<>();
    // A missing column list gives a specification with no columns, and null entries in the list
    // are skipped.
    if (columns != null) {
      for (Column c : columns) {
        if (c != null) r.add(new ViewSpecification.Column(c.key, c.name, c.params));
      }
    }
    return new ViewSpecification(r);
  }

  @NotNull
  public static RestViewSpecification fromBean(@NotNull ViewSpecification spec) {
    RestViewSpecification r = new RestViewSpecification();
    // fromBean always sets a list, even when the bean has no columns.
    r.columns = new ArrayList<>();
    for (ViewSpecification.Column c : spec.getColumns()) {
      Column column = new Column();
      column.key = c.getKey();
      column.name = c.getName();
      // Empty parameter maps are sent as null instead of an empty object.
      column.params = c.getParameters().isEmpty() ? null : c.getParameters();
      r.columns.add(column);
    }
    return r;
  }

  public static class Column extends PartiallyDeserialized {
    public String key;
    public String name;
    public Map<String, Object> params;
  }
}
