// Stand-in for the Jira host API: i18n texts of one locale (declaration only).
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public interface I18nHelper {
  Locale getLocale();

  boolean isKeyDefined(String key);

  String getText(String key);

  /** The parameters fill {0}, {1}...; a single list parameter gives one parameter per element. */
  String getText(String key, Object... parameters);

  interface BeanFactory {
    I18nHelper getInstance(Locale locale);

    I18nHelper getInstance(ApplicationUser user);
  }
}
