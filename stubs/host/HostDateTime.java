// Stand-in for the Jira host: date-time formatting in the host's formats and time zone, and durations in time tracking units.
package host;

import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

public class HostDateTime implements DateTimeFormatterFactory, TimeZoneManager, JiraDurationUtils, TimeTrackingConfiguration {
  private final Map<String, String> myProperties;
  private final JiraAuthenticationContext myAuthContext;

  public HostDateTime(Map<String, String> properties, JiraAuthenticationContext authContext) {
    myProperties = properties;
    myAuthContext = authContext;
  }

  @Override
  public DateTimeFormatter formatter() {
    return new Formatter(myAuthContext.getLocale(), getTimeZoneforUser(null), DateTimeStyle.COMPLETE);
  }

  /** All users have the host's default time zone. */
  @Override
  public TimeZone getTimeZoneforUser(ApplicationUser user) {
    String zone = myProperties.get("jira.default.timezone");
    return zone != null ? TimeZone.getTimeZone(zone) : TimeZone.getDefault();
  }

  @Override
  public BigDecimal getHoursPerDay() {
    return new BigDecimal(myProperties.getOrDefault("jira.timetracking.hours.per.day", "8"));
  }

  @Override
  public BigDecimal getDaysPerWeek() {
    return new BigDecimal(myProperties.getOrDefault("jira.timetracking.days.per.week", "5"));
  }

  @Override
  public String getFormattedDuration(Long seconds, Locale locale) {
    if (seconds == null) return "";
    long day = getHoursPerDay().multiply(BigDecimal.valueOf(3600)).longValue();
    long[] sizes = {day * getDaysPerWeek().longValue(), day, 3600, 60};
    String[] units = {"w", "d", "h", "m"};
    StringJoiner r = new StringJoiner(" ");
    long rest = seconds;
    for (int i = 0; i < sizes.length; i++) {
      if (rest >= sizes[i]) r.add(rest / sizes[i] + units[i]);
      rest %= sizes[i];
    }
    return r.length() > 0 ? r.toString() : "0m";
  }

  @Override
  public Long parseDuration(String duration, Locale locale) throws InvalidDurationException {
    return DateUtils.getDuration(duration, getHoursPerDay().intValue(), getDaysPerWeek().intValue());
  }

  private class Formatter implements DateTimeFormatter {
    private final Locale myLocale;
    private final TimeZone myZone;
    private final DateTimeStyle myStyle;

    Formatter(Locale locale, TimeZone zone, DateTimeStyle style) {
      myLocale = locale;
      myZone = zone;
      myStyle = style;
    }

    @Override
    public DateTimeFormatter forLoggedInUser() {
      return forUser(myAuthContext.getLoggedInUser());
    }

    @Override
    public DateTimeFormatter forUser(ApplicationUser user) {
      // The locale is taken from the logged-in user, whichever user is passed in. Jira's formatter
      // takes both the locale and the time zone of the given user.
      return new Formatter(myAuthContext.getLocale(), getTimeZoneforUser(user), myStyle);
    }

    @Override
    public DateTimeFormatter withLocale(Locale locale) {
      return new Formatter(locale, myZone, myStyle);
    }

    @Override
    public DateTimeFormatter withZone(TimeZone zone) {
      return new Formatter(myLocale, zone, myStyle);
    }

    @Override
    public DateTimeFormatter withStyle(DateTimeStyle style) {
      return new Formatter(myLocale, myZone, style);
    }

    private SimpleDateFormat format() {
      String pattern;
      switch (myStyle) {
      case DATE: pattern = myProperties.getOrDefault("jira.lf.date.dmy", "dd/MMM/yy"); break;
      case DATE_PICKER: pattern = myProperties.getOrDefault("jira.date.picker.java.format", "d/MMM/yy"); break;
      case ISO_8601_DATE: pattern = "yyyy-MM-dd"; break;
      // Every other style falls back to the complete pattern here, including TIME, RELATIVE and
      // the ISO 8601 date-time style. Jira gives each of these styles its own format.
      default: pattern = myProperties.getOrDefault("jira.lf.date.complete", "dd/MMM/yy h:mm a");
      }
      SimpleDateFormat format = new SimpleDateFormat(pattern, myLocale);
      format.setTimeZone(myZone);
      format.setLenient(false);
      return format;
    }

    @Override
    public String format(Date date) {
      return date == null ? null : format().format(date);
    }

    @Override
    public Date parse(String text) {
      try {
        return format().parse(text);
      } catch (ParseException e) {
        throw new IllegalArgumentException("not a date in " + myStyle + " style: " + text, e);
      }
    }
  }
}
