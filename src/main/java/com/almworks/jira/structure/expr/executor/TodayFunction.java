/*
 * Implements today(), which takes no arguments and returns midnight at the start of the current
 * day in the requesting user's time zone as a date-time value. It reports that its result depends
 * on both that time zone and the current time.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * today() function evaluates to the beginning of the current day according to user's current time zone.<br/>
 * Example: <code>today() + 1d</code>
 */
public class TodayFunction implements ExprFunction, ExprDebugAwareFunction {
  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(0);
    ZoneId zone = arguments.getUserTimeZone().toZoneId();
    // The calendar date is read in the user's zone, so near midnight two users in different zones
    // can get different days.
    LocalDate date = LocalDate.now(zone);
    LocalDateTime dateTime = date.atTime(LocalTime.MIDNIGHT);
    return ExprExecutorUtil.dateTimeValue(dateTime, zone);
  }

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    nuance.dependsOn(ExprNuance.Dependency.USER_TIMEZONE);
    // Needed because the result changes when the day rolls over, even though the arguments are
    // identical.
    nuance.dependsOn(ExprNuance.Dependency.CURRENT_TIME);
  }

  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    // Debug output shows the number as a date-time rather than a raw number.
    return ExprNumberValueFormat.DATETIME;
  }
}
