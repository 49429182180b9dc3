/*
 * Defines named date ranges relative to a "now" instant, each resolving to start and end
 * timestamps at local midnight in a given zone. Both bounds start from today's midnight, shift by
 * a calendar unit and then snap to the first day of the week, month or year. Switch fall-through
 * lets each pair share its snapping step: in getDateFrom a LAST_ preset first steps back one unit,
 * and in getDateTo a THIS_ preset first steps forward one unit. For a "now" in mid-March,
 * LAST_MONTH runs from February 1 to March 1 and THIS_MONTH from March 1 to April 1, so adjacent
 * presets meet exactly.
 */
package com.almworks.jira.structure.extension.attribute;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public enum Preset {
    TODAY("today"),
    THIS_WEEK("this_week"),
    THIS_MONTH("this_month"),
    THIS_YEAR("this_year"),
    YESTERDAY("yesterday"),
    LAST_WEEK("last_week"),
    LAST_MONTH("last_month"),
    LAST_YEAR("last_year");

  private final String myExternalName;

  Preset(String externalName) {
    myExternalName = externalName;
  }

  public String getExternalName() {
    return myExternalName;
  }

  /**
   * Matching is exact and case-sensitive; an unknown or null name gives null.
   */
  public static Preset forName(String name) {
    for (Preset p : values()) {
      if(p.myExternalName.equals(name)) {
        return p;
      }
    }
    return null;
  }

  public boolean isWeekStartSensitive() {
    return this == THIS_WEEK || this == LAST_WEEK;
  }

  long getDateFrom(long now, TimeZone zone, int weekStartsOn) {
    Calendar calendar = todaysMidnightIn(now, zone);
    calendar.setFirstDayOfWeek(weekStartsOn);

    // TODAY has no case here and keeps today's midnight; YESTERDAY steps back one day.
    switch (this) {
      case YESTERDAY:
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        break;

      // No break: after stepping back a week it falls into THIS_WEEK and moves to that week's
      // first day.
      case LAST_WEEK:
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
      case THIS_WEEK:
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        break;

      case LAST_MONTH:
        calendar.add(Calendar.MONTH, -1);
      case THIS_MONTH:
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        break;

      case LAST_YEAR:
        calendar.add(Calendar.YEAR, -1);
      case THIS_YEAR:
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        break;
    }

    setMidnight(calendar);

    return calendar.getTimeInMillis();
  }

  long getDateTo(long now, TimeZone zone, int weekStartsOn) {
    Calendar calendar = todaysMidnightIn(now, zone);
    calendar.setFirstDayOfWeek(weekStartsOn);

    // YESTERDAY has no case here, so its end is today's midnight, giving a range from yesterday's
    // midnight to today's.
    switch (this) {
      case THIS_WEEK:
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
      case LAST_WEEK:
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        break;

      case THIS_MONTH:
        calendar.add(Calendar.MONTH, 1);
      case LAST_MONTH:
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        break;

      case THIS_YEAR:
        calendar.add(Calendar.YEAR, 1);
      case LAST_YEAR:
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        break;

      case TODAY:
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        break;
    }

    setMidnight(calendar);

    return calendar.getTimeInMillis();
  }

  static Calendar todaysMidnightIn(long now, TimeZone zone) {
    // The time is set before the zone is switched, so the instant stays the same and setMidnight
    // then zeroes the fields as seen in the target zone, not in the server's default zone.
    Calendar calendar = GregorianCalendar.getInstance();
    calendar.setTimeInMillis(now);
    calendar.setTimeZone(zone);
    setMidnight(calendar);
    return calendar;
  }

  /**
   * Only the time-of-day fields are zeroed; the date and zone already on the calendar are kept.
   */
  public static void setMidnight(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }
}
