// Stand-in for the Jira host API: application settings (declaration only).
package com.atlassian.jira.config.properties;

import java.util.Collection;

public interface ApplicationProperties {
  String getString(String key);

  /** The setting, or its default if it was never set. */
  String getDefaultBackedString(String key);

  void setString(String key, String value);

  /** Keys of the text settings that start with the prefix. */
  Collection<String> getStringsWithPrefix(String prefix);

  boolean getOption(String key);
}
