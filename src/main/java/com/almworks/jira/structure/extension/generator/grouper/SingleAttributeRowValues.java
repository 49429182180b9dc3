/*
 * Serves values of one attribute for forest rows from a map keyed by issue id that was filled
 * earlier. getLoadedValue maps a row id through the forest to its item and answers only for issue
 * items. Other attributes and non-issue rows get null. Bulk consumption is refused.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongFunction;

public class SingleAttributeRowValues<V> implements RowValues {
  private final AttributeSpec<V> myAttributeSpec;
  private final ItemForest myForest;
  private final LongObjMap<V> myValuesByIssue;

  public SingleAttributeRowValues(AttributeSpec<V> attributeSpec, ItemForest forest, LongObjMap<V> valuesByIssue) {
    myAttributeSpec = attributeSpec;
    myForest = forest;
    myValuesByIssue = valuesByIssue;
  }

  @Override
  public final <T> LoadedValue<T> getLoadedValue(Long key, AttributeSpec<T> attribute) {
    // Any attribute other than the one given at construction gets null, not an empty loaded value.
    if(!myAttributeSpec.equals(attribute)) {
      return null;
    }
    StructureRow row = myForest.getRow(key);
    ItemIdentity itemId = row.getItemId();
    // Non-issue items are given id 0, so they and any issue id not above zero return null.
    long issueId = CoreIdentities.isIssue(itemId) ? itemId.getLongId() : 0;
    if (issueId <=0) {
      return null;
    }

    // An issue missing from the map gives a null value, which is still wrapped by LoadedValue.of
    // instead of returning null.
    V value = myValuesByIssue.get(issueId);
    // Class.cast passes null through and throws ClassCastException for a value of another class.
    T castValue = attribute.getFormat().getValueClass().cast(value);
    return LoadedValue.of(castValue);
  }

  @Override
  public void consume(Function<AttributeSpec<?>, BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>>> consumer) {
    // we do not support this
    throw new UnsupportedOperationException();
  }
}
