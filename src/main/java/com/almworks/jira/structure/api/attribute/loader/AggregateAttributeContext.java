package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.row.StructureRow;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The context of calculating a row's value from the values of its children.
 */
public interface AggregateAttributeContext extends AttributeLoaderContext {
  @NotNull
  StructureRow getRow();

  /**
   * @return the children, in the order of their values
   */
  @NotNull
  List<StructureRow> getChildren();
}
