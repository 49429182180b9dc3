/*
 * Lets an item type apply a map of values to an existing item, reporting problems through the
 * error collection or by throwing StructureException.
 */
package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

public interface UpdatableItemType {
  void updateItem(ItemIdentity item, Map<String, Object> values, ErrorCollection errors) throws StructureException;
}
