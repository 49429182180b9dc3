package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.attribute.loader.builder.DerivedAttributeLoaderBuilder;
import com.almworks.jira.structure.api.item.generic.GenericItem;

import static com.almworks.jira.structure.api.attribute.CoreAttributeSpecs.DISPLAYABLE_TEXT;
import static com.almworks.jira.structure.api.attribute.CoreAttributeSpecs.ITEM;
import static com.almworks.jira.structure.extension.attribute.InternalAttributeSpecs.AGGREGATED_SUMMARY;

/**
 * Serves the aggregated summary of the rows that the providers asked before it leave out, such as
 * memos, planning tasks, the groups of groupers and generators: a generic item's name, else the
 * displayable text of the item.
 */
public class AggregatedSummaryProvider extends SimpleAttributeProvider {
  public AggregatedSummaryProvider() {
    registerLoader(new DerivedAttributeLoaderBuilder().spec(AGGREGATED_SUMMARY).dependency(ITEM).dependency(DISPLAYABLE_TEXT)
      .valueFunctionAV(context -> {
        Object item = context.getDependencyValue(ITEM);
        return item instanceof GenericItem ? AttributeValue.ofNullable(((GenericItem) item).getName())
          : context.getDependencyAttributeValue(DISPLAYABLE_TEXT);
      }).build());
  }
}
