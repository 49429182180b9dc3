package com.almworks.jira.structure.api.item.generic;

/**
 * The component that the generic item types are given for their items; the items themselves are
 * stored by the {@link GenericItemManager}.
 */
public interface GenericItemService {
}
