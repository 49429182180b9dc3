/*
 * Parses a duration string into milliseconds. It uses Jira time, based on the configured hours per
 * day and days per week, or calendar time otherwise. A missing string gives undefined, missing
 * configuration gives INTERNAL_ERROR, and unparsable text gives INVALID_VALUE_ERROR.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.util.FormatHelper;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;

import java.math.BigDecimal;

/**
 * Parses duration strings either as Jira time or as calendar time.
 */
public class ParseDurationFunction extends SingleParameterMonadicFunction implements ExprDebugAwareFunction {
  private final boolean myJiraTime;
  
  public ParseDurationFunction(boolean jiraTime) {
    myJiraTime = jiraTime;
  }
  
  @Override
  public ExprValue applyToSingleValue(ExprValue exprValue, Void parameter, ExprFunctionSupport functionSupport) {
    String value = functionSupport.getStringValueInternal(exprValue);
    if(value == null) {
      return SpecialExprValue.UNDEFINED;
    }
    try {
      long millis;
      if(myJiraTime) {
        // Jira time needs both the hours-per-day and days-per-week settings, read each time a
        // value is parsed.
        TimeTrackingConfiguration config = functionSupport.services().getTimeTrackingConfiguration();
        BigDecimal hoursPerDay = config.getHoursPerDay();
        BigDecimal daysPerWeek = config.getDaysPerWeek();
        if(hoursPerDay == null || daysPerWeek == null) {
          return SpecialExprValue.INTERNAL_ERROR;
        }
        // intValue drops any fraction, so a setting of 7.5 hours per day is used as 7.
        millis = FormatHelper.parseDurationAsJiraTime(value, hoursPerDay.intValue(), daysPerWeek.intValue());
      } else {
        millis = FormatHelper.parseDurationAsCalendarTime(value);
      }
      return ExprValue.of(millis);
    } catch(InvalidDurationException e) {
      // A string that does not parse becomes an error value instead of an exception.
      return SpecialExprValue.INVALID_VALUE_ERROR;
    }
  }
  
  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    // The debug view shows the result as a duration.
    return ExprNumberValueFormat.DURATION;
  }
}
