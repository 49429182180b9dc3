/*
 * Registers two loaders for the core item attribute, both with caching set to SHOULD_NOT. The
 * extended value loader returns the item identity unchanged. The other loader returns the item
 * object resolved from the context.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.util.ExtendedValueTools;

import java.util.function.Function;

/**
 * Provider of ExtendedValue:item and Object:item
 */
public class ItemProvider extends SimpleAttributeProvider {
  public ItemProvider() {
    registerLoader(AttributeLoaders.itemLoader(CoreAttributeSpecs.ITEM.as(ExtendedValueTools.VALUE_FORMAT))
      .valueFunctionII(Function.identity())
      .cachingStrategy(AttributeCachingStrategy.SHOULD_NOT)
      .build());

    registerLoader(AttributeLoaders.itemLoader(CoreAttributeSpecs.ITEM)
      .valueFunctionIIAV((itemId, context) -> AttributeValue.ofNullable(context.getItem(Object.class)))
      .cachingStrategy(AttributeCachingStrategy.SHOULD_NOT)
      .build());
  }
}
