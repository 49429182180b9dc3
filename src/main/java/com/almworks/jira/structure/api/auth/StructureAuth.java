package com.almworks.jira.structure.api.auth;

import com.almworks.jira.structure.api.util.CallableE;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.Nullable;

/**
 * The user that the plug-in's code acts for, and whether permission checks are skipped, per
 * thread. By default that is the user the host has authenticated, with checks on; {@code sudo}
 * changes it for the duration of a call.
 */
public class StructureAuth {
  private static final ThreadLocal<Context> ourContext = new ThreadLocal<>();

  private static final class Context {
    final ApplicationUser user;
    final boolean overrideSecurity;

    Context(ApplicationUser user, boolean overrideSecurity) {
      this.user = user;
      this.overrideSecurity = overrideSecurity;
    }
  }

  @Nullable
  public static ApplicationUser getUser() {
    Context context = ourContext.get();
    if (context != null) return context.user;
    JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
    return authContext == null ? null : authContext.getLoggedInUser();
  }

  @Nullable
  public static String getUserKey() {
    ApplicationUser user = getUser();
    return user == null ? null : user.getKey();
  }

  public static boolean isSecurityOverridden() {
    Context context = ourContext.get();
    return context != null && context.overrideSecurity;
  }

  /**
   * Runs the call as the given user, with permission checks skipped if {@code overrideSecurity}.
   */
  public static <T, E extends Exception> T sudo(@Nullable ApplicationUser user, boolean overrideSecurity, CallableE<T, E> f) throws E {
    Context saved = ourContext.get();
    ourContext.set(new Context(user, overrideSecurity));
    try {
      return f.call();
    } finally {
      if (saved == null) {
        ourContext.remove();
      } else {
        ourContext.set(saved);
      }
    }
  }

  /**
   * Runs the call as the current user with permission checks skipped.
   */
  public static <T, E extends Exception> T sudo(CallableE<T, E> f) throws E {
    return sudo(getUser(), true, f);
  }
}
