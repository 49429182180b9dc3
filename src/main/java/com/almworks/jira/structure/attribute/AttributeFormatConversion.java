package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.FormatHelper;
import com.atlassian.jira.util.JiraDurationUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts attribute values between formats: numbers, booleans, durations, times and other values
 * to text, booleans to numbers (1 and 0), text and all of these to HTML, plain values to order values and to the "value"
 * format that formulas read and to the "any" format, and that one back. A conversion is a derived
 * loader over the attribute in its own format.
 */
public class AttributeFormatConversion {
  private static final Set<ValueFormat<?>> TEXT_SOURCES = new HashSet<>(Arrays.asList(
    ValueFormat.NUMBER, ValueFormat.BOOLEAN, ValueFormat.DURATION, ValueFormat.TIME, ValueFormat.ANY));
  private static final Set<ValueFormat<?>> PLAIN_SOURCES = new HashSet<>(Arrays.asList(
    ValueFormat.TEXT, ValueFormat.NUMBER, ValueFormat.BOOLEAN, ValueFormat.DURATION, ValueFormat.TIME));

  private final JiraDurationUtils myDurationUtils;
  private final FormatHelper myFormatHelper;

  public AttributeFormatConversion(JiraDurationUtils durationUtils, StructurePluginHelper helper, FormatHelper formatHelper) {
    myDurationUtils = durationUtils;
    myFormatHelper = formatHelper;
  }

  public boolean isConvertible(@NotNull AttributeSpec<?> spec, @NotNull ValueFormat<?> format) {
    ValueFormat<?> from = spec.getFormat();
    if (ValueFormat.ANY.equals(from)) return true;
    if (ValueFormat.ANY.equals(format)) return PLAIN_SOURCES.contains(from);
    if (ValueFormat.TEXT.equals(format)) return TEXT_SOURCES.contains(from);
    if (ValueFormat.HTML.equals(format)) return ValueFormat.TEXT.equals(from) || TEXT_SOURCES.contains(from);
    if (ValueFormat.NUMBER.equals(format)) return ValueFormat.BOOLEAN.equals(from);
    if (ValueFormat.ORDER.equals(format) || ExtendedValueTools.VALUE_FORMAT.equals(format)) return PLAIN_SOURCES.contains(from);
    return false;
  }

  /**
   * @return loader of the spec whose values are the loader's values converted, or null if the
   * loader's format cannot be converted to the spec's
   */
  @Nullable
  public <T> AttributeLoader<T> findConversion(@NotNull AttributeLoader<?> loader, @NotNull AttributeSpec<T> spec) {
    return createConversion(loader.getAttributeSpec(), spec);
  }

  @Nullable
  private <D, T> AttributeLoader<T> createConversion(AttributeSpec<D> from, AttributeSpec<T> spec) {
    ValueFormat<T> format = spec.getFormat();
    if (!isConvertible(from, format)) return null;
    ValueFormat<D> fromFormat = from.getFormat();
    return AttributeLoaders.derivedLoader(spec, from)
      .valueFunction((value, context) -> format.getValueClass().cast(convert(value, fromFormat, format, context.getLocale())))
      .contextDependencies(AttributeContextDependency.USER_LOCALE, AttributeContextDependency.USER_TIMEZONE)
      .build();
  }

  private Object convert(Object value, ValueFormat<?> from, ValueFormat<?> to, Locale locale) {
    if (ExtendedValueTools.VALUE_FORMAT.equals(to) || ValueFormat.ANY.equals(to)) return value;
    // a value of no fixed format serves another only as text or if it is of that format's class
    if (ValueFormat.ANY.equals(from) && !ValueFormat.TEXT.equals(to) && !ValueFormat.HTML.equals(to)) {
      return to.getValueClass().isInstance(value) ? value : null;
    }
    if (ValueFormat.NUMBER.equals(to)) return (Boolean) value ? 1 : 0;
    if (ValueFormat.ORDER.equals(to)) {
      return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
    }
    String text = ValueFormat.TEXT.equals(from) ? (String) value : toText(value, from, locale);
    return ValueFormat.HTML.equals(to) ? StringEscapeUtils.escapeHtml(text) : text;
  }

  private String toText(Object value, ValueFormat<?> from, Locale locale) {
    if (ValueFormat.NUMBER.equals(from) && !(value instanceof Double && !Double.isFinite((Double) value))) {
      return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }
    if (ValueFormat.DURATION.equals(from)) {
      return myDurationUtils.getFormattedDuration((Long) value / 1000, locale);
    }
    if (ValueFormat.TIME.equals(from)) {
      return myFormatHelper.getShortDateTimeFormat().apply(new Date((Long) value));
    }
    return String.valueOf(value);
  }
}
