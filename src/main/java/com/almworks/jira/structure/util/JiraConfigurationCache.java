/*
 * Caches two values read from Jira for up to TTL milliseconds in static volatile fields: the
 * default locale and the set of navigable field ids. Each getter reads its cached value and load
 * time and reloads when the value is missing or stale. Concurrent callers may reload at the same
 * moment, and the last write wins.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import org.apache.commons.lang.LocaleUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.*;

/**
 * Parts of the Jira configuration that are read often and change seldom, kept for a short time.
 */
public class JiraConfigurationCache {
  private static final Logger logger = LoggerFactory.getLogger(JiraConfigurationCache.class);
  private static final String DEFAULT_LOCALE_KEY = "jira.i18n.default.locale";
  /**
   * The lifetime of a cached value, in milliseconds.
   */
  private static final long TTL = 30_000;

  private static volatile Locale ourDefaultLocale;
  private static volatile long ourDefaultLocaleTime;
  private static volatile Set<String> ourAvailableFieldIds;
  private static volatile long ourAvailableFieldIdsTime;

  /**
   * @return the default language of Jira, or that of the JVM if Jira has none set
   */
  @NotNull
  public static Locale getJiraDefaultLocale() {
    // The volatile field is read once, so the check and the return use the same value.
    Locale locale = ourDefaultLocale;
    long now = System.currentTimeMillis();
    if (locale == null || now - ourDefaultLocaleTime > TTL) {
      locale = null;
      ApplicationProperties properties = ComponentAccessor.getComponent(ApplicationProperties.class);
      // A missing component, or a missing or empty property, leaves locale null and leads to the
      // JVM default.
      String value = properties == null ? null : properties.getString(DEFAULT_LOCALE_KEY);
      if (value != null && !value.isEmpty()) {
        try {
          locale = LocaleUtils.toLocale(value);
        } catch (IllegalArgumentException e) {
          logger.warn("bad default locale " + value);
        }
      }
      if (locale == null) locale = Locale.getDefault();
      ourDefaultLocale = locale;
      // The value is written before its time, so another reader sees either the old pair or the
      // new value with an older time, which only causes an extra reload.
      ourDefaultLocaleTime = now;
    }
    return locale;
  }

  /**
   * @return the ids of the fields that can be shown in issue lists
   */
  @NotNull
  public static Set<String> getAvailableFieldIds() {
    Set<String> ids = ourAvailableFieldIds;
    long now = System.currentTimeMillis();
    if (ids == null || now - ourAvailableFieldIdsTime > TTL) {
      ids = new HashSet<>();
      FieldManager fieldManager = ComponentAccessor.getComponent(FieldManager.class);
      if (fieldManager != null) {
        for (NavigableField field : fieldManager.getAllAvailableNavigableFields()) {
          ids.add(field.getId());
        }
      }
      // The set is shared by every caller until the next reload, so it is made read-only.
      ids = Collections.unmodifiableSet(ids);
      ourAvailableFieldIds = ids;
      ourAvailableFieldIdsTime = now;
    }
    return ids;
  }
}
