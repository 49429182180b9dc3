/*
 * Carries who is acting when a saved column is accessed; the user counts as anonymous only when
 * security is not overridden and there is no user key.
 */
package com.almworks.jira.structure.savedcolumn;

public interface SavedColumnContext {
  boolean isSecurityOverridden();
  String currentUserKey();
  default boolean isAnonymous() {
    return !isSecurityOverridden() && currentUserKey() == null;
  }
}
