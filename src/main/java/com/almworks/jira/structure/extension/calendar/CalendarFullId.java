package com.almworks.jira.structure.extension.calendar;

import org.jetbrains.annotations.NotNull;

/**
 * Names a calendar among all providers: the module key of the provider and the calendar's id in
 * it, written as {@code moduleKey/id}.
 */
public final class CalendarFullId {
  @NotNull
  private final String myProviderModuleKey;
  private final long myId;

  public CalendarFullId(@NotNull String providerModuleKey, long id) {
    myProviderModuleKey = providerModuleKey;
    myId = id;
  }

  /**
   * @throws IllegalArgumentException if the text is not a full id
   */
  @NotNull
  public static CalendarFullId parse(@NotNull String fullId) {
    int slash = fullId.lastIndexOf('/');
    if (slash <= 0) throw new IllegalArgumentException("not a calendar id: " + fullId);
    try {
      return new CalendarFullId(fullId.substring(0, slash), Long.parseLong(fullId.substring(slash + 1)));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("not a calendar id: " + fullId);
    }
  }

  @NotNull
  public String getProviderModuleKey() {
    return myProviderModuleKey;
  }

  public long getId() {
    return myId;
  }

  @Override
  public String toString() {
    return myProviderModuleKey + "/" + myId;
  }
}
