package com.almworks.jira.structure.api.calendar;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An extension that provides work calendars.
 */
public interface CalendarProvider {
  @NotNull
  Collection<CalendarInfo> getCalendarInfos();

  /**
   * @return the calendar, or null if there is none with the id
   */
  @Nullable
  Calendar getCalendar(long id);
}
