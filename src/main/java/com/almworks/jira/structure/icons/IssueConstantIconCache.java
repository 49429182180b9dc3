/*
 * Caches HTML img markup for issue constants, keyed by the constant's class, id and locale, and
 * builds each entry once on first request. Relative icon paths are made absolute with the
 * context's base URL. The translated name is HTML-escaped for the alt and title text.
 */
package com.almworks.jira.structure.icons;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Icon markup of issue types, statuses, priorities and resolutions, kept per constant and locale,
 * since the title is the translated name.
 */
public class IssueConstantIconCache implements CachingComponent {
  private final Map<String, String> myIcons = new ConcurrentHashMap<>();

  @Nullable
  public String getIconUrl(@Nullable IssueConstant constant, @NotNull AttributeContext context) {
    if (constant == null) return null;
    // The class name keeps constants of different kinds apart when they share an id; the locale is
    // in the key because the markup holds the translated name.
    String key = constant.getClass().getName() + ":" + constant.getId() + ":" + context.getLocale();
    // The base URL is not part of the key, so an entry keeps the base URL of its first request
    // until clearCaches.
    return myIcons.computeIfAbsent(key, k -> createIcon(constant, context.getBaseUrl()));
  }

  private static String createIcon(IssueConstant constant, String baseUrl) {
    String iconUrl = constant.getIconUrl();
    // Constants without an icon cache the empty string, so getIconUrl returns "" for them and null
    // only for a null constant.
    if (iconUrl == null || iconUrl.isEmpty()) return "";
    if (!iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
      iconUrl = baseUrl + (iconUrl.startsWith("/") ? "" : "/") + iconUrl;
    }
    String name = StringEscapeUtils.escapeHtml(constant.getNameTranslation());
    return String.format("<img src=\"%s\" alt=\"%s\" title=\"%s\" class=\"s-issue-constant-icon\">",
      StringEscapeUtils.escapeHtml(iconUrl), name, name);
  }

  @Override
  public void clearCaches() {
    myIcons.clear();
  }

  /**
   * Entries don't depend on the user, so there is nothing to drop per user.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }
}
