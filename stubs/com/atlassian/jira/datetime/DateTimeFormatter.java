// Stand-in for the Jira host API: formats and parses dates for a user, locale and style (declaration only).
package com.atlassian.jira.datetime;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DateTimeFormatter {
  DateTimeFormatter forLoggedInUser();

  /** Uses the user's locale and time zone; a null user is anonymous. */
  DateTimeFormatter forUser(ApplicationUser user);

  DateTimeFormatter withLocale(Locale locale);

  DateTimeFormatter withZone(TimeZone zone);

  DateTimeFormatter withStyle(DateTimeStyle style);

  String format(Date date);

  /** Throws IllegalArgumentException if the text does not fit the style. */
  Date parse(String text);
}
