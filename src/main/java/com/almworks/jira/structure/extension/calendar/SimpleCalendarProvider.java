/*
 * Offers one calendar, id 1, whose working time is 9:00 to 17:00 on weekdays. getCalendarInfos
 * lists it, getCalendar returns it for id 1 and null for any other id, and getDefaultCalendar
 * returns the same shared instance. The time zone is looked up on every duration call: the current
 * user's zone, or the JVM default when none is found.
 */
package com.almworks.jira.structure.extension.calendar;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.calendar.Calendar;
import com.almworks.jira.structure.api.calendar.CalendarInfo;
import com.almworks.jira.structure.api.calendar.CalendarProvider;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.timezone.TimeZoneManager;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the standard calendar: working hours 9:00 to 17:00, Monday to Friday, in the time zone
 * of the current user.
 */
public class SimpleCalendarProvider implements CalendarProvider {
  private static final long STANDARD_ID = 1;
  private static final int WORK_START_HOUR = 9;
  private static final int WORK_END_HOUR = 17;
  /**
   * A stateless method reference, so one instance serves every caller and no time zone is captured
   * here.
   */
  private static final Calendar STANDARD = SimpleCalendarProvider::getWorkingDuration;

  @NotNull
  public static Calendar getDefaultCalendar() {
    return STANDARD;
  }

  @Override
  public Collection<CalendarInfo> getCalendarInfos() {
    return Collections.singletonList(new CalendarInfo(STANDARD_ID, "Standard"));
  }

  @Nullable
  @Override
  public Calendar getCalendar(long id) {
    return id == STANDARD_ID ? STANDARD : null;
  }

  /**
   * @return the working time between the instants, in milliseconds; 0 if finish is not after start
   */
  private static long getWorkingDuration(long start, long finish) {
    if (finish <= start) return 0;
    ZoneId zone = getZone();
    long total = 0;
    LocalDate last = Instant.ofEpochMilli(finish).atZone(zone).toLocalDate();
    // Visits each local date from the start's day to the finish's day, inclusive, and adds the
    // overlap of [start, finish] with that day's working window. For example, Friday 16:00 to
    // Monday 10:00 adds 1 h for Friday, skips the weekend and adds 1 h for Monday, a total of
    // 7,200,000 ms.
    for (LocalDate day = Instant.ofEpochMilli(start).atZone(zone).toLocalDate(); !day.isAfter(last); day = day.plusDays(1)) {
      if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) continue;
      // The window is built from the local date and hour in the zone, so on a daylight-saving day
      // it still starts at 9:00 and ends at 17:00 local time.
      long workStart = ZonedDateTime.of(day.atTime(WORK_START_HOUR, 0), zone).toInstant().toEpochMilli();
      long workEnd = ZonedDateTime.of(day.atTime(WORK_END_HOUR, 0), zone).toInstant().toEpochMilli();
      total += Math.max(0, Math.min(finish, workEnd) - Math.max(start, workStart));
    }
    return total;
  }

  private static ZoneId getZone() {
    TimeZoneManager timeZoneManager = ComponentAccessor.getComponent(TimeZoneManager.class);
    TimeZone timeZone = timeZoneManager == null ? null : timeZoneManager.getTimeZoneforUser(StructureAuth.getUser());
    return (timeZone == null ? TimeZone.getDefault() : timeZone).toZoneId();
  }
}
