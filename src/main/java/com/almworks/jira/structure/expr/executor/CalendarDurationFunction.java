package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.calendar.Calendar;
import com.almworks.jira.structure.api.calendar.CalendarInfo;
import com.almworks.jira.structure.api.calendar.CalendarProvider;
import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.extension.calendar.CalendarFullId;
import com.almworks.jira.structure.extension.calendar.SimpleCalendarProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.atlassian.streams.api.common.Pair;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <pre>
 * calendarDuration(first_date, second_date [, calendar_name]) - calculates the working duration between two dates
 * according to a calendar. The calendar can be set by its full id or by its name.
 * Names are matched after normalization, but if the name exactly corresponds to a name of any particular calendar it takes priority
 * </pre>
 */
public class CalendarDurationFunction implements ExprFunction, ExprDebugAwareFunction {

  /**
   * Zero or missing calendar arguments are rejected by require; with exactly two, the default
   * calendar is used.
   */
  @Override
  @Nullable
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2, 3);
    if (arguments.size() == 2) {
      // no calendar name: use default calendar
      return calculate(SimpleCalendarProvider.getDefaultCalendar(), arguments);
    }
    // The cast assumes the arguments object also implements ExprFunctionSupport, which supplies
    // the services and the cache.
    ExprFunctionSupport efs = (ExprFunctionSupport) arguments;
    ExtensionService extensionService = efs.services().getExtensionService();
    // The resolved calendar is cached under a CalendarRequest keyed by the raw third argument. A
    // name or id that resolves to nothing, including a blank one, gives INVALID_VALUE_ERROR rather
    // than an undefined value.
    return efs.getCacheAccessor()
      .getCached(
        new CalendarRequest(arguments.getString(2)),
        cr -> Optional.ofNullable(parseCalendar(cr.myNameOrId, extensionService))
      )
      .map(value -> calculate(value, arguments))
      .orElse(SpecialExprValue.INVALID_VALUE_ERROR);
  }

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    // The result depends on these user settings, so they are declared as dependencies.
    nuance.dependsOn(ExprNuance.Dependency.USER_LOCALE);
    nuance.dependsOn(ExprNuance.Dependency.USER_TIMEZONE);
  }

  @Nullable
  private Calendar parseCalendar(@Nullable String calendarName, @NotNull ExtensionService extensionService) {
    if (StringUtils.isBlank(calendarName)) {
      return null;
    }

    Map<String, CalendarProvider> providers = extensionService.getCalendarProviders();

    try {
      // The full id is tried first. If it parses but names an unknown provider or calendar, lookup
      // still falls through to matching by name.
      CalendarFullId fullId = CalendarFullId.parse(calendarName);
      Calendar calendar = getCalendar(fullId.getProviderModuleKey(), fullId.getId(), providers);
      if (calendar != null) {
        return calendar;
      }
    } catch (IllegalArgumentException e) {
      // not a calendar full id, fall back to lookup by name
    }

    String normalizedName = ExprExecutorUtil.normalizeName(calendarName);

    // Among calendars whose normalized name matches, false sorts before true. So a calendar whose
    // raw name equals the argument exactly wins, and ties go to the lowest id.
    return providers.entrySet().stream()
      .flatMap(e -> e.getValue().getCalendarInfos().stream().map(i -> Pair.pair(i, e.getKey())))
      .filter(i -> normalizedName.equals(ExprExecutorUtil.normalizeName(i.first().getName())))
      .min(
        Comparator.comparing((Pair<CalendarInfo, String> i) -> !calendarName.equals(i.first().getName()))
          .thenComparing(p -> p.first().getId()))
      .map(p -> getCalendar(p.second(), p.first().getId(), providers))
      .orElse(null);
  }

  /**
   * Returns null when the provider key is not registered.
   */
  private Calendar getCalendar(String providerModuleKey, long calendarId, Map<String, CalendarProvider> providers) {
    CalendarProvider provider = providers.get(providerModuleKey);
    return provider == null ? null : provider.getCalendar(calendarId);
  }

  private ExprValue calculate(Calendar calendar, ExprFunctionArguments arguments) {
    long start = arguments.getLong(0);
    long finish = arguments.getLong(1);
    long sign = 1;
    // The calendar is always asked for start <= finish, and the sign carries the order. For
    // example, start 10 and finish 4 gives -1 * getDuration(4, 10).
    if (start > finish) {
      long swap = finish;
      finish = start;
      start = swap;
      sign = -1;
    }
    long result = sign * calendar.getDuration(start, finish);
    return ExprValue.of(result);
  }

  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    return ExprNumberValueFormat.DURATION;
  }

  /**
   * This is the cache key; equals and hashCode use only the string, so equal strings share one
   * cached result.
   */
  private static class CalendarRequest {
    private final String myNameOrId;

    private CalendarRequest(String nameOrId) {
      myNameOrId = nameOrId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CalendarRequest that = (CalendarRequest) o;
      return Objects.equals(myNameOrId, that.myNameOrId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myNameOrId);
    }
  }
}
