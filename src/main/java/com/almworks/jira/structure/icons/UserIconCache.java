/*
 * Caches HTML img markup for user avatars, keyed by user key and built once per user from the
 * avatar URL and the escaped display name. Subclasses change the image size through getAvatarSize.
 */
package com.almworks.jira.structure.icons;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.user.ApplicationUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Avatar markup of users, kept per user.
 */
public class UserIconCache implements CachingComponent {
  private final Map<String, String> myIcons = new ConcurrentHashMap<>();

  @Nullable
  public String getIconUrl(@Nullable ApplicationUser user) {
    if (user == null) return null;
    // The base URL is read when an entry is built and stays in it until the entry is dropped.
    return myIcons.computeIfAbsent(user.getKey(), k -> createIcon(user));
  }

  /**
   * Overridden to ask for a different avatar size; the value goes into the URL unencoded.
   */
  protected String getAvatarSize() {
    return "xsmall";
  }

  private String createIcon(ApplicationUser user) {
    String src;
    try {
      // The user key is URL-encoded so that keys with reserved characters can't break the query
      // string.
      src = StructureUtil.getBaseUrl() + "/secure/useravatar?size=" + getAvatarSize() + "&ownerId=" + URLEncoder.encode(user.getKey(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this is not reached in practice.
      throw new AssertionError(e);
    }
    String name = StringEscapeUtils.escapeHtml(user.getDisplayName());
    return String.format("<img src=\"%s\" alt=\"%s\" title=\"%s\" class=\"s-user-avatar\">", StringEscapeUtils.escapeHtml(src), name, name);
  }

  @Override
  public void clearCaches() {
    myIcons.clear();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // Drops only this user's entry, so a changed display name shows on the next request.
    myIcons.remove(user.getKey());
  }
}
