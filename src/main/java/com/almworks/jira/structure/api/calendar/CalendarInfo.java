package com.almworks.jira.structure.api.calendar;

import org.jetbrains.annotations.NotNull;

/**
 * The id and name of a calendar of a {@link CalendarProvider}.
 */
public final class CalendarInfo {
  private final long myId;
  @NotNull
  private final String myName;

  public CalendarInfo(long id, @NotNull String name) {
    myId = id;
    myName = name;
  }

  public long getId() {
    return myId;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName + "#" + myId;
  }
}
