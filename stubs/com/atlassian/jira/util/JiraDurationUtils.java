// Stand-in for the Jira host API: formats and parses durations in the host's time tracking style (declaration only).
package com.atlassian.jira.util;

import com.atlassian.core.util.InvalidDurationException;

import java.util.Locale;

public interface JiraDurationUtils {
  /** Such as "1d 2h 30m". */
  String getFormattedDuration(Long seconds, Locale locale);

  /** The duration in seconds. */
  Long parseDuration(String duration, Locale locale) throws InvalidDurationException;
}
