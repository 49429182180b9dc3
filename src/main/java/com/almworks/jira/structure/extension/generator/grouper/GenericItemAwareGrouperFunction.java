/*
 * Wraps an issue-based grouper function. Rows whose item supports generic-item fields are grouped
 * by a structure field value read through a field accessor, and all other rows are handed
 * unchanged to the wrapped function. For generic items, the row is first recorded with the wrapped
 * function, then groups are computed from the field value and passed back to the wrapped function
 * to filter out unavailable ones. Group exclusivity and group row creation are always delegated to
 * the wrapped function.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.generic.GenericItemFieldAccessor;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Grouper function which is aware of generic items
 */
class GenericItemAwareGrouperFunction<T> implements StructureGenerator.Grouper.GrouperFunction {
  private final AbstractIssueFunction<?> myAbstractIssueFunction;
  private final StructureField<T> myStructureField;
  private final GenericItemFieldAccessorManager myFieldAccessorManager;
  /**
   * This is null when the three-argument constructor is used. When it is set and the field value
   * is non-null, it replaces the extended-value conversion below.
   */
  private final Function<T, Set<ItemIdentity>> myConversionFunction;

  GenericItemAwareGrouperFunction(AbstractIssueFunction<?> abstractIssueFunction, StructureField<T> structureField,
      GenericItemFieldAccessorManager fieldAccessorManager) {
    this(abstractIssueFunction, structureField, fieldAccessorManager, null);
  }

  GenericItemAwareGrouperFunction(AbstractIssueFunction<?> abstractIssueFunction, StructureField<T> structureField,
      GenericItemFieldAccessorManager fieldAccessorManager, @Nullable Function<T, Set<ItemIdentity>> conversionFunction)
  {
    myAbstractIssueFunction = abstractIssueFunction;
    myStructureField = structureField;
    myFieldAccessorManager = fieldAccessorManager;
    myConversionFunction = conversionFunction;
  }

  @Override
  public Set<ItemIdentity> getGroups(@NotNull StructureRow row) {
    if (GenericItemFieldsUtil.isFieldSupportingGenericItem(row.getItemId())) {
      myAbstractIssueFunction.recordItem(row);
      Set<ItemIdentity> groups = getGenericItemGroups(row.getItemId());
      return myAbstractIssueFunction.filterUnavailableGroups(groups);
    } else {
      return myAbstractIssueFunction.getGroups(row);
    }
  }

  /**
   * Returns null when no accessor exists for the item, or when the extended value is neither an
   * item identity nor a collection. A memo whose config hides the field goes to the NOT_AN_ISSUE
   * group. For a collection, non-identity elements are dropped: [A, "x", B] yields {A, B}. A null
   * value skips the conversion function and goes through getExtendedValue with null.
   */
  private Set<ItemIdentity> getGenericItemGroups(ItemIdentity itemId) {
    GenericItemFieldAccessor fieldAccessor = myFieldAccessorManager.getFieldAccessor(itemId);
    if (fieldAccessor == null) {
      return null;
    }
    if (CoreIdentities.isMemo(itemId) && !fieldAccessor.getConfig().isFieldVisible(myStructureField)) {
      return Collections.singleton(FieldGrouper.NOT_AN_ISSUE);
    }
    T value = fieldAccessor.getFieldValue(myStructureField);
    if (myConversionFunction != null && value != null) {
      return myConversionFunction.apply(value);
    } else {
      // The time zone is supplied lazily, as the JVM default.
      Object extendedValue = myStructureField.getType().getExtendedValue(value, TimeZone::getDefault);
      if (extendedValue instanceof ItemIdentity) {
        return Collections.singleton((ItemIdentity) extendedValue);
      } else if (extendedValue instanceof Collection<?>) {
        return ((Collection<?>) extendedValue).stream()
            .map(v -> v instanceof ItemIdentity ? (ItemIdentity) v : null)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
      } else {
        return null;
      }
    }
  }

  @Override
  public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
    return myAbstractIssueFunction.isExclusiveGroup(group);
  }

  @Override
  public void createGroupRows(Set<ItemIdentity> groups, @NotNull ItemListBuilder builder) {
    myAbstractIssueFunction.createGroupRows(groups, builder);
  }
}
