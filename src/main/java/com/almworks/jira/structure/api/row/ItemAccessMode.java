package com.almworks.jira.structure.api.row;

/**
 * How a row retriever treats the items of the rows it returns.
 */
public enum ItemAccessMode {
  /** Items are resolved and checked for the current user's access. */
  NORMAL_ACCESS,
  /** Items are resolved without the access check. */
  SKIP_ACCESS_CHECK,
  /** The caller needs only the item identities. */
  ITEM_NOT_NEEDED
}
