/*
 * Implements SavedColumnContext with fixed values, either given explicitly or taken from
 * StructureAuth when the object is built.
 */
package com.almworks.jira.structure.savedcolumn;

import com.almworks.jira.structure.api.auth.StructureAuth;

public class SimpleSavedColumnContext implements SavedColumnContext {
  /**
   * Overrides security and has no user key, so isAnonymous is false for it despite the missing
   * user.
   */
  public static final SimpleSavedColumnContext SUDO_CONTEXT = new SimpleSavedColumnContext(true, null);

  private final boolean myOverrideSecurity;
  private final String myCurrentUserKey;

  public SimpleSavedColumnContext() {
    // The auth state is read once here and kept in final fields, so later changes to the current
    // user do not affect an existing context.
    this(StructureAuth.isSecurityOverridden(), StructureAuth.getUserKey());
  }

  public SimpleSavedColumnContext(boolean overrideSecurity, String currentUserKey) {
    myOverrideSecurity = overrideSecurity;
    myCurrentUserKey = currentUserKey;
  }

  @Override
  public boolean isSecurityOverridden() {
    return myOverrideSecurity;
  }

  @Override
  public String currentUserKey() {
    return myCurrentUserKey;
  }
}
