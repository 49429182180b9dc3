package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.FormatHelper;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Prints the numbers of an extended value by a display format: "number" and "percentage" with the
 * optional "rounding" digits, "datetime" with a date "style", "duration" as work time when
 * "workTime" is set, else as calendar time. Texts pass as they are, list elements are joined with
 * ", ", and other values give null.
 */
public class FormattedNumberVisitor extends ExtendedValueTools.AbstractValueVisitor<String> {
  private final Function<Number, String> myFormat;

  private FormattedNumberVisitor(Function<Number, String> format) {
    super((String) null);
    myFormat = format;
  }

  /**
   * Returns null when there is no display format or its type does not format numbers. The format
   * follows the current user's locale and time zone; the request context is not read.
   */
  @Nullable
  public static FormattedNumberVisitor create(@Nullable SpecParams displayFormat, @NotNull Object requestContext,
    @NotNull FormatHelper formatHelper)
  {
    if (displayFormat == null) return null;
    Locale locale = formatHelper.getCurrentUserLocale();
    switch (String.valueOf(displayFormat.getString("type"))) {
      case "number":
        return numberFormat(NumberFormat.getNumberInstance(locale), displayFormat);
      case "percentage":
        return numberFormat(NumberFormat.getPercentInstance(locale), displayFormat);
      case "datetime":
        Function<Date, String> dateFormat = formatHelper.getDateFormatForCurrentUser(displayFormat.getString("style"));
        return new FormattedNumberVisitor(n -> dateFormat.apply(new Date(n.longValue())));
      case "duration":
        boolean workTime = displayFormat.getBoolean("workTime");
        return new FormattedNumberVisitor(n -> workTime ? formatHelper.formatDurationForCurrentUser(n.longValue())
          : FormatHelper.formatDurationAsCalendarTime(n.longValue()));
      default:
        return null;
    }
  }

  private static FormattedNumberVisitor numberFormat(NumberFormat format, SpecParams displayFormat) {
    int digits = displayFormat.has("rounding") ? Math.max(0, Math.min(9, displayFormat.getInt("rounding"))) : -1;
    if (digits >= 0) {
      format.setMinimumFractionDigits(digits);
      format.setMaximumFractionDigits(digits);
    } else {
      format.setMaximumFractionDigits(10);
    }
    // NumberFormat is not thread-safe
    return new FormattedNumberVisitor(n -> {
      synchronized (format) {
        return format.format(n);
      }
    });
  }

  @Override
  public String visitNumber(@NotNull Number value) {
    return myFormat.apply(value);
  }

  @Override
  public String visitString(@NotNull String value) {
    return value;
  }

  @Override
  public String visitList(@NotNull List<?> values) {
    return visitListValues(values).stream().filter(Objects::nonNull).collect(Collectors.joining(", "));
  }
}
