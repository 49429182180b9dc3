/*
 * Represents a half-open time range in epoch milliseconds, built either from a named preset
 * relative to a given "now" or from two "yyyy-MM-dd" day strings read in a time zone. The
 * day-string factory widens the range to whole days, from midnight of the first day to the
 * midnight after the last day, so every moment of the last day passes check(). The preset factory
 * resolves the name through Preset.forName and reads the first day of the week from a Jira
 * application option. The factories return null for an empty argument, an unknown preset name or
 * an unparsable date.
 */
package com.almworks.jira.structure.extension.attribute;

import com.atlassian.jira.config.properties.ApplicationProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class Period {
  private static final String DATE_FORMAT = "yyyy-MM-dd";

  private final long myDateFrom;
  private final long myDateTo;

  public Period(long dateFrom, long dateTo) {
    myDateFrom = dateFrom;
    myDateTo = dateTo;
  }

  /**
   * Start is inclusive and end exclusive: for Period(1000, 2000), 1000 and 1999 pass but 2000
   * fails, so a date on the shared edge of two adjacent periods matches only the later one.
   */
  public boolean check(long date) {
    return date >= myDateFrom && date < myDateTo;
  }

  @Override
  public String toString() {
    return new Date(myDateFrom) + " - " + new Date(myDateTo);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Period period = (Period) o;
    if (myDateFrom != period.myDateFrom) {
      return false;
    }
    if (myDateTo != period.myDateTo) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = (int) (myDateFrom ^ (myDateFrom >>> 32));
    result = 31 * result + (int) (myDateTo ^ (myDateTo >>> 32));
    return result;
  }

  /**
   * For a one-day range from the day-string factory this is usually 86,400,000 ms, but a
   * daylight-saving change that day makes it an hour longer or shorter.
   */
  long length() {
    return myDateTo - myDateFrom;
  }

  public static Period createPeriod(long now, String period, String timeZone, ApplicationProperties properties) {
    if(StringUtils.isEmpty(period) || StringUtils.isEmpty(timeZone)) {
      return null;
    }

    Preset preset = Preset.forName(period);
    if(preset == null) {
      return null;
    }

    // TimeZone.getTimeZone falls back to GMT for an unrecognised id, so a mistyped zone still
    // yields a period rather than null.
    TimeZone tz = TimeZone.getTimeZone(timeZone);

    // The ISO option makes weeks start on Monday and otherwise on Sunday; only the week presets
    // use the first day of the week, so the others always get Sunday.
    int weekStartsOn = preset.isWeekStartSensitive()
      ? (properties.getOption("jira.date.time.picker.use.iso8061") ? Calendar.MONDAY : Calendar.SUNDAY)
      : Calendar.SUNDAY;

    return createPeriod(preset, now, tz, weekStartsOn);
  }

  public static Period createPeriod(String dateFrom, String dateTo, String timeZone) {
    if(StringUtils.isEmpty(dateFrom) || StringUtils.isEmpty(dateTo) || StringUtils.isEmpty(timeZone)) {
      return null;
    }
    TimeZone tz = TimeZone.getTimeZone(timeZone);
    try {
      // A new formatter is built on each call because SimpleDateFormat instances are not
      // thread-safe.
      SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
      dateFormat.setTimeZone(tz);
      long from = toMidnight(dateFormat.parse(dateFrom), tz);
      // If dateTo is earlier than dateFrom, from ends up at or after to, and check() then rejects
      // every date.
      long to = toNextMidnight(dateFormat.parse(dateTo), tz);
      return new Period(from, to);
    } catch (ParseException e) {
      return null;
    }
  }

  public static Period createPeriod(Preset preset, long now, TimeZone zone, int weekStartsOn) {
    return new Period(preset.getDateFrom(now, zone, weekStartsOn), preset.getDateTo(now, zone, weekStartsOn));
  }

  private static long toMidnight(Date date, TimeZone zone) {
    Calendar calendar = GregorianCalendar.getInstance(zone);
    calendar.setTime(date);
    Preset.setMidnight(calendar);
    return calendar.getTimeInMillis();
  }

  /**
   * Adding a calendar day rather than 24 hours keeps the end at local midnight across a
   * daylight-saving change.
   */
  private static long toNextMidnight(Date date, TimeZone zone) {
    Calendar calendar = GregorianCalendar.getInstance(zone);
    calendar.setTime(date);
    Preset.setMidnight(calendar);
    calendar.add(Calendar.DAY_OF_MONTH, 1);
    return calendar.getTimeInMillis();
  }
}
