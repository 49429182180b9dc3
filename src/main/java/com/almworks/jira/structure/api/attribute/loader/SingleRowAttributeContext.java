package com.almworks.jira.structure.api.attribute.loader;

/**
 * The context of calculating the value for a row. The item is the row's item, so item and derived
 * loaders can run in it too.
 */
public interface SingleRowAttributeContext extends ItemAttributeContext, DerivedAttributeContext {
}
