package com.almworks.jira.structure.api.attribute.loader;

/**
 * What a provider sees while it creates a loader. A loader whose creation reads the user is not
 * shared with other users.
 */
public interface AttributeProviderContext extends AttributeContext {
}
