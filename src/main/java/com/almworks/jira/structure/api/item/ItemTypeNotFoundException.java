package com.almworks.jira.structure.api.item;

/**
 * Thrown when an item type id or key is not registered.
 */
public class ItemTypeNotFoundException extends RuntimeException {
  public ItemTypeNotFoundException(String message) {
    super(message);
  }
}
