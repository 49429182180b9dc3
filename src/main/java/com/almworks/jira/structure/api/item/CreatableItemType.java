package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

/**
 * An item type whose items can be created from a map of values.
 */
public interface CreatableItemType {
  /**
   * @return a row that shows the item as it would be created, without creating it
   */
  StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors)
    throws StructureException;

  ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException;
}
