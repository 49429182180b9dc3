package com.almworks.jira.structure.api.attribute.loader;

/**
 * The context of calculating a value from the values of the loader's dependencies.
 */
public interface DerivedAttributeContext extends AttributeLoaderContext {
}
