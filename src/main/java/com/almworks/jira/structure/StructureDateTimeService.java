package com.almworks.jira.structure;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.timezone.TimeZoneManager;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;
import java.util.function.LongUnaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * Date fields (dates without a time) are kept as the start of the day in the server's time zone.
 * These corrections move such a timestamp to the start of the same day in another time zone, so
 * that the date reads the same there.
 */
public class StructureDateTimeService {
  private StructureDateTimeService() {}

  @NotNull
  public static LongUnaryOperator getTimestampCorrectionFunctionFromJVMTZ(@NotNull TimeZone timeZone) {
    ZoneId from = ZoneId.systemDefault();
    ZoneId to = timeZone.toZoneId();
    return timestamp -> LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), from).atZone(to).toInstant().toEpochMilli();
  }

  /**
   * Corrects a date field's timestamp to the time zone of the context's user.
   */
  public static long makeDateFieldCorrection(long timestamp, @NotNull AttributeContext context) {
    TimeZone timeZone = ComponentAccessor.getComponent(TimeZoneManager.class).getTimeZoneforUser(context.getUser());
    return getTimestampCorrectionFunctionFromJVMTZ(timeZone).applyAsLong(timestamp);
  }
}
