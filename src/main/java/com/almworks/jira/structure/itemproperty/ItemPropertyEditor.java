/*
 * Declares one operation that sets an item's property value within a forest spec and reports
 * problems through the supplied error collection.
 */
package com.almworks.jira.structure.itemproperty;

import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.jira.util.ErrorCollection;

import org.jetbrains.annotations.NotNull;

public interface ItemPropertyEditor {

  void updateProperty(@NotNull ForestSpec forestSpec, @NotNull ItemIdentity itemId, @NotNull String value,
                      @NotNull ErrorCollection errors);

}
