package com.almworks.jira.structure.util;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a query in names, ignoring case, and marks the found parts in HTML.
 */
public class NameSearcher {
  @Nullable
  private final Pattern myPattern;

  public NameSearcher(@NotNull Pattern pattern) {
    myPattern = pattern.pattern().isEmpty() || pattern.pattern().equals(Pattern.quote("")) ? null : pattern;
  }

  /**
   * The query is trimmed and matched literally; a blank query matches everything.
   */
  public NameSearcher(@Nullable String query) {
    String q = query == null ? "" : query.trim();
    myPattern = q.isEmpty() ? null : Pattern.compile(Pattern.quote(q), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  /**
   * @return false for a blank query
   */
  public boolean isValid() {
    return myPattern != null;
  }

  public boolean matches(@Nullable String name) {
    if (name == null) return false;
    return myPattern == null || myPattern.matcher(name).find();
  }

  @NotNull
  public String wrapMatchHtml(@Nullable String text) {
    return wrapMatchHtml(text, "<b>", "</b>");
  }

  /**
   * The text HTML-encoded, with each match put between the open and close tags.
   */
  @NotNull
  public String wrapMatchHtml(@Nullable String text, @NotNull String open, @NotNull String close) {
    if (text == null) return "";
    if (myPattern == null) return StringEscapeUtils.escapeHtml(text);
    StringBuilder r = new StringBuilder();
    Matcher m = myPattern.matcher(text);
    int last = 0;
    while (m.find()) {
      if (m.end() == m.start()) continue;
      r.append(StringEscapeUtils.escapeHtml(text.substring(last, m.start())))
        .append(open).append(StringEscapeUtils.escapeHtml(m.group())).append(close);
      last = m.end();
    }
    return r.append(StringEscapeUtils.escapeHtml(text.substring(last))).toString();
  }
}
