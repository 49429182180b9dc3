// Stand-in for the Atlassian core utilities: parsing and formatting of durations like "1w 2d 3h 30m".
package com.atlassian.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {
  private static final long MINUTE = 60;
  private static final long HOUR = 60 * MINUTE;
  private static final Pattern NUMBER = Pattern.compile("\\d+");
  private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([wdhm])\\s*", Pattern.CASE_INSENSITIVE);

  private DateUtils() {
  }

  /** Seconds of a duration in calendar time: a day is 24 hours, a week 7 days. */
  public static long getDuration(String duration) throws InvalidDurationException {
    return getDuration(duration, 24, 7);
  }

  /** Seconds of a duration; a bare number counts minutes. */
  public static long getDuration(String duration, int hoursPerDay, int daysPerWeek) throws InvalidDurationException {
    String text = duration == null ? "" : duration.trim();
    if (NUMBER.matcher(text).matches()) {
      return Long.parseLong(text) * MINUTE;
    }
    long day = hoursPerDay * HOUR;
    Matcher m = TOKEN.matcher(text);
    int end = 0;
    double seconds = 0;
    while (m.lookingAt()) {
      double amount = Double.parseDouble(m.group(1));
      switch (Character.toLowerCase(m.group(2).charAt(0))) {
      case 'w': seconds += amount * day * daysPerWeek; break;
      case 'd': seconds += amount * day; break;
      case 'h': seconds += amount * HOUR; break;
      default: seconds += amount * MINUTE;
      }
      end = m.end();
      m.region(end, text.length());
    }
    if (end == 0 || end < text.length()) {
      throw new InvalidDurationException("invalid duration: " + duration);
    }
    return Math.round(seconds);
  }

  /** Formats seconds in calendar time, e.g. "1 week, 2 days, 30 minutes"; under a minute gives "0 minutes". */
  public static String getDurationString(long seconds) {
    long[] sizes = {7 * 24 * HOUR, 24 * HOUR, HOUR, MINUTE};
    String[] units = {"week", "day", "hour", "minute"};
    StringBuilder result = new StringBuilder();
    long rest = seconds;
    for (int i = 0; i < sizes.length; i++) {
      long count = rest / sizes[i];
      rest %= sizes[i];
      if (count > 0) {
        if (result.length() > 0) result.append(", ");
        result.append(count).append(' ').append(units[i]).append(count == 1 ? "" : "s");
      }
    }
    return result.length() > 0 ? result.toString() : "0 minutes";
  }
}
