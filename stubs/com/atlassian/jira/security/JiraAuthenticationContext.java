// Stand-in for the Jira host API: the user and locale of the current request (declaration only).
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

public interface JiraAuthenticationContext {
  /** Null when anonymous. */
  ApplicationUser getLoggedInUser();

  Locale getLocale();

  I18nHelper getI18nHelper();
}
