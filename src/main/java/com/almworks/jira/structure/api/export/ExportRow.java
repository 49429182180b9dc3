package com.almworks.jira.structure.api.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row being exported, with the values of the attributes that the renderers asked for.
 */
public interface ExportRow {
  @NotNull
  StructureRow getRow();

  /**
   * @return the depth in the forest, 0 for top-level rows
   */
  int getDepth();

  /**
   * @return the defined value of the attribute, or null
   */
  @Nullable
  <T> T get(@NotNull AttributeSpec<T> attribute);
}
