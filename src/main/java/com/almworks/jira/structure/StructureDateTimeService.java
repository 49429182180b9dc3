package com.almworks.jira.structure;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;
import java.util.function.LongUnaryOperator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Moves date values between time zones. Dates without time (like the due date) are kept as the
 * start of the day in the server's time zone; shown to a user they must be the start of that day
 * in the user's time zone.
 */
public class StructureDateTimeService {
  private StructureDateTimeService() {
  }

  /**
   * @return the date value moved so that it is the same day in the time zone of the context's user
   */
  public static long makeDateFieldCorrection(long time, @NotNull AttributeContext context) {
    return getTimestampCorrectionFunctionFromJVMTZ(getTimeZone(context.getUser())).applyAsLong(time);
  }

  /**
   * @return the function that moves a time so that its wall-clock time in the zone is the same as
   * it was in the server's time zone
   */
  @NotNull
  public static LongUnaryOperator getTimestampCorrectionFunctionFromJVMTZ(@NotNull TimeZone timeZone) {
    TimeZone jvm = TimeZone.getDefault();
    return time -> time + jvm.getOffset(time) - timeZone.getOffset(time);
  }

  @NotNull
  private static TimeZone getTimeZone(@Nullable ApplicationUser user) {
    TimeZoneManager timeZoneManager = ComponentAccessor.getComponent(TimeZoneManager.class);
    TimeZone timeZone = timeZoneManager == null ? null : timeZoneManager.getTimeZoneforUser(user);
    return timeZone == null ? TimeZone.getDefault() : timeZone;
  }
}
