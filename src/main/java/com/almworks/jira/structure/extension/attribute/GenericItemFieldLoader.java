/*
 * Loads one StructureField value of an item and turns it into an attribute value with a formatter
 * supplied by the caller. The accessor manager finds the item's field accessor from its identity,
 * and the accessor reads the field. The formatter then receives the raw value together with the
 * attribute context, through which it can add trails.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.generic.GenericItemFieldAccessor;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;

import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GenericItemFieldLoader<T, A> extends ItemTypeAttributeLoader<A> {
  private final GenericItemFieldAccessorManager myFieldAccessorManager;
  private final StructureField<T> myField;
  private final Set<AttributeContextDependency> myContextDependencies;
  private final BiFunction<T, ItemAttributeContext, A> myFormatter;

  public GenericItemFieldLoader(AttributeSpec<A> spec, GenericItemFieldAccessorManager fieldAccessorManager, StructureField<T> field, Set<AttributeContextDependency> contextDependencies, BiFunction<T, ItemAttributeContext, A> formatter) {
    // Passes the memo and planning-task item type keys to the base class, which is where the
    // loader's item types are set.
    super(spec, "com.almworks.jira.structure:type-memo", "com.almworks.jira.structure:type-planning-task");

    myFieldAccessorManager = fieldAccessorManager;
    myField = field;
    myContextDependencies = contextDependencies;
    myFormatter = formatter;
  }

  @Nullable
  @Override
  public AttributeValue<A> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
    GenericItemFieldAccessor fieldAccessor = myFieldAccessorManager.getFieldAccessor(itemId);
    // Returns undefined when there is no accessor for the identity. Otherwise even a null field
    // value reaches the formatter, so the formatter must accept null; a null from the formatter
    // goes through ofNullable.
    if(fieldAccessor == null) {
      return AttributeValue.undefined();
    }
    T value = fieldAccessor.getFieldValue(myField);
    return AttributeValue.ofNullable(myFormatter.apply(value, context));
  }

  @Nullable
  @Override
  public Set<AttributeContextDependency> getContextDependencies() {
    // Returns the set given to the constructor as it is, so it must match what the formatter does
    // with the context, for example TRAIL when the formatter adds trails.
    return myContextDependencies;
  }
}
