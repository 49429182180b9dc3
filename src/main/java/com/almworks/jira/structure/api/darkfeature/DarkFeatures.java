package com.almworks.jira.structure.api.darkfeature;

import com.almworks.jira.structure.api.util.JiraComponents;
import com.atlassian.jira.config.properties.ApplicationProperties;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feature flags and tuning values. A value is read from the host's application properties; if
 * that is empty, from the JVM system property of the same name; else the caller's default is used.
 */
public class DarkFeatures {
  private static final Logger logger = LoggerFactory.getLogger(DarkFeatures.class);

  /** @return the non-empty application property, or null */
  @Nullable
  public static String getApplicationProperty(@NotNull String key) {
    try {
      ApplicationProperties properties = JiraComponents.getApplicationProperties();
      String value = properties == null ? null : properties.getString(key);
      return StringUtils.isEmpty(value) ? null : value;
    } catch (LinkageError | Exception e) {
      logger.debug("cannot read application property " + key, e);
      return null;
    }
  }

  /** @return the application property, else the system property; null if neither is set */
  @Nullable
  public static String getProperty(@NotNull String key) {
    String value = getApplicationProperty(key);
    if (value == null) value = StringUtils.trimToNull(System.getProperty(key));
    return value == null ? null : value.trim();
  }

  public static boolean getBoolean(@NotNull String key) {
    return getBoolean(key, false);
  }

  public static boolean getBoolean(@NotNull String key, boolean defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : "true".equalsIgnoreCase(value);
  }

  public static int getInteger(@NotNull String key, int defaultValue) {
    String value = getProperty(key);
    if (value == null) return defaultValue;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      logger.warn("bad value of " + key + ": " + value);
      return defaultValue;
    }
  }

  public static long getLong(@NotNull String key, long defaultValue) {
    String value = getProperty(key);
    if (value == null) return defaultValue;
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      logger.warn("bad value of " + key + ": " + value);
      return defaultValue;
    }
  }
}
