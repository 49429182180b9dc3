/*
 * Defines two-way conversions: parse turns a raw value into a typed one, and format turns it back.
 * Pairs can be combined. map runs parse through this pair and then the target pair, and runs
 * format in the reverse order. list applies a pair to each element of a list and leaves out null
 * results. The nested classes and constants provide reusable pairs for casts, lambda-based
 * conversions, durations, number lists, dates, strings, JSON and longs.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.FormatHelper;
import com.atlassian.core.util.InvalidDurationException;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Generic converter pair. Supports abstract conversions between any two types.
 *
 * @param <I>  Input type
 * @param <O>  Output type
 * @param <E>  Possible checked exceptions thrown during {@link #parse(Object)}.
 *             Use {@link RuntimeException} when no checked exceptions are thrown.
 */
public interface ConverterPair<I, O, E extends Exception> {
  /**
   * Convert from I to O.
   */
  O parse(I value) throws E;

  /**
   * Convert from O to I.
   */
  I format(O value);

  @SuppressWarnings("unused")
  default <F> ConverterPair<I, F, ?> map(ConverterPair<O, F, ? extends Exception> targetConverter) {
    // The composed parse calls this pair first and then the target; format calls the target first
    // and then this pair.
    return new MappingConverterPair<>(this, targetConverter);
  }

  default ConverterPair<List<I>, List<O>, E> list() {
    return new ListConverterPair<>(this);
  }

  /**
   * Casts in both directions with no conversion, so input and output are the same object.
   */
  class UnsafeCastConverterPair<I, O> implements ConverterPair<I, O, ClassCastException> {
    /**
     * A single shared instance can serve all type arguments because the class keeps no state and
     * its casts are erased at runtime.
     */
    private static final UnsafeCastConverterPair<?, ?> INSTANCE = new UnsafeCastConverterPair<>();

    @SuppressWarnings("unchecked")
    public static <I, O> UnsafeCastConverterPair<I, O> instance() {
      return (UnsafeCastConverterPair<I, O>) INSTANCE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public I format(O value) {
      // Because of erasure, this cast is not checked at runtime. A type mismatch shows up only
      // where the caller uses the result, not inside this method.
      return (I) value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public O parse(I value) {
      return (O) value;
    }
  }

  class SimpleConverterPair<I, O> implements ConverterPair<I, O, RuntimeException> {
    private final Function<O, I> myFormatter;
    private final Function<I, O> myParser;

    public SimpleConverterPair(Function<O, I> formatter, Function<I, O> parser) {
      myFormatter = formatter;
      myParser = parser;
    }

    @Override
    public I format(O value) {
      // Null returns null without calling the formatter, so the function never receives null; the
      // same holds for the parser below.
      return value == null ? null : myFormatter.apply(value);
    }

    @Override
    public O parse(I value) throws RuntimeException {
      return value == null ? null : myParser.apply(value);
    }
  }

  class MappingConverterPair<I, O, R, E extends Exception> implements ConverterPair<I, R, E> {
    private final ConverterPair<I, O, ? extends E> mySourceConverter;
    private final ConverterPair<O, R, ? extends E> myTargetConverter;

    public MappingConverterPair(ConverterPair<I, O, ? extends E> sourceConverter,
      ConverterPair<O, R, ? extends E> targetConverter)
    {
      mySourceConverter = sourceConverter;
      myTargetConverter = targetConverter;
    }

    @Override
    public I format(R value) {
      return mySourceConverter.format(myTargetConverter.format(value));
    }

    @Override
    public R parse(I value) throws E {
      return myTargetConverter.parse(mySourceConverter.parse(value));
    }
  }

  class ListConverterPair<I, O, E extends Exception>
    implements ConverterPair<List<I>, List<O>, E>
  {
    private final ConverterPair<I, O, E> myDelegateConverter;

    public ListConverterPair(ConverterPair<I, O, E> delegateConverter) {
      myDelegateConverter = delegateConverter;
    }

    @Override
    public List<I> format(List<O> value) {
      // Elements that format to null are dropped, so the result can be shorter than the input. The
      // list itself must not be null, or stream() throws.
      return value.stream()
        .map(myDelegateConverter::format)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    }

    @Override
    public List<O> parse(List<I> values) throws E {
      List<O> results = new ArrayList<>();

      // Elements are parsed in order. The first exception from the delegate propagates, and the
      // partial results are discarded.
      for (I value : values) {
        O parsed = myDelegateConverter.parse(value);
        // Null results are skipped. For example, LONG.list().parse(["5", " ", "7"]) gives [5, 7],
        // because the blank element parses to null.
        if (parsed != null) {
          results.add(parsed);
        }
      }

      return results;
    }
  }

  class DurationConverterPair implements ConverterPair<String, Long, InvalidDurationException> {
    private final FormatHelper myFormatHelper;

    DurationConverterPair(FormatHelper formatHelper) {
      myFormatHelper = formatHelper;
    }

    @Override public String format(Long value) {
      // The value goes to formatDuration unchanged; it is not divided by the 1000 that parse
      // multiplies by.
      return myFormatHelper.formatDuration(value);
    }

    @Override public Long parse(String value) throws InvalidDurationException {
      // Blank input, including null or whitespace only, gives null without calling the helper.
      if (StringUtils.isBlank(value)) {
        return null;
      }

      Long result = myFormatHelper.parseDurationAsJiraTime(value);
      // The helper's result is scaled by 1000, so 90 becomes 90000. A null from the helper stays
      // null.
      return result == null ? null : result * 1000;
    }
  }

  class DoubleListConverterPair implements ConverterPair<Object, List<Double>, Exception> {
    /**
     * Returns the list itself as the raw form.
     */
    @Override public Object format(List<Double> value) {
      return value;
    }

    @Override public List<Double> parse(Object value) throws Exception {
      // Any value that is not a Collection, null included, gives an empty list rather than null.
      if (!(value instanceof Collection))
        return Collections.emptyList();

      // Elements that are not Numbers are skipped and the rest are widened to double. For example,
      // [1, "x", 2.5f] gives [1.0, 2.5].
      return ((Collection<?>) value).stream()
        .filter(it -> it instanceof Number)
        .map(it -> ((Number) it).doubleValue())
        .collect(Collectors.toList());
    }
  }

  /**
   * Both directions use the JVM default time zone. format gives midnight at the start of the date,
   * and parse takes the calendar date of the instant. A Date at 23:30 therefore parses to that day
   * and formats back to 00:00, losing the time of day.
   */
  ConverterPair<Date, LocalDate, RuntimeException> LOCAL_DATE
    = new SimpleConverterPair<>(
      localDate -> Date.from(
        localDate.atStartOfDay(TimeZone.getDefault().toZoneId()).toInstant()),
      date -> date.toInstant().atZone(TimeZone.getDefault().toZoneId()).toLocalDate());

  // Pair to convert any object to string. null is converted to null.
  ConverterPair<Object, String, RuntimeException> STRING
    = new SimpleConverterPair<>(
      value -> value,
      value -> "".equals(value) ? null : StructureUtil.getSingleString(value));

  // Pair between strings and objects; parsing keeps the value as is
  ConverterPair<String, Object, RuntimeException> OBJECT
    = new SimpleConverterPair<>(value -> Objects.toString(value, null), value -> value);

  // Pair to convert any object to list of strings
  ConverterPair<Object, List<String>, RuntimeException> STRING_LIST
    = new SimpleConverterPair<>(value -> value, StructureUtil::getStringList);

  // Pair to convert any object to JSON string.
  ConverterPair<String, Object, RuntimeException> JSON
    = new SimpleConverterPair<>(StructureUtil::toJson,
    string -> StructureUtil.fromJson(string, Object.class));

  // Pair to convert between strings and longs.
  ConverterPair<String, Long, RuntimeException> LONG
    = new SimpleConverterPair<>(String::valueOf,
    value -> StringUtils.isBlank(value) ? null : Long.parseLong(value));
}
