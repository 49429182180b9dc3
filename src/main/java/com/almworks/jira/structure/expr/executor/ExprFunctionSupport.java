package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprContext;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprValueContext;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.LambdaExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The arguments of one function call. Each argument is evaluated when it is first read and only
 * then, so a function reads just the arguments it needs. Reading an argument that is an error
 * throws {@link ErrorValueException}, which makes that error the result of the call.
 */
public class ExprFunctionSupport implements ExprFunctionArguments {
  private final Environment myEnvironment;
  private final ExprValueContext myValueContext;
  private final List<Supplier<ExprValue>> myArguments;

  ExprFunctionSupport(@NotNull Environment environment, @NotNull ExprValueContext valueContext, @NotNull List<Supplier<ExprValue>> arguments) {
    myEnvironment = environment;
    myValueContext = valueContext;
    myArguments = arguments;
  }

  @NotNull
  public ExprFunctionServices services() {
    return myEnvironment.myServices;
  }

  @NotNull
  public ExprCacheAccessor getCacheAccessor() {
    return myEnvironment.myCacheAccessor;
  }

  @Override
  public int size() {
    return myArguments.size();
  }

  @Override
  public void require(int minCount, int maxCount) {
    if (size() < minCount || size() > maxCount) throw new ErrorValueException(SpecialExprValue.ARGUMENTS_ERROR);
  }

  /**
   * Undefined past the last argument.
   */
  @NotNull
  @Override
  public ExprValue get(int index) {
    ExprValue value = index < size() ? myArguments.get(index).get() : SpecialExprValue.UNDEFINED;
    if (value.isError()) throw new ErrorValueException((SpecialExprValue) value);
    return value;
  }

  @Override
  public Stream<ExprValue> stream() {
    return IntStream.range(0, size()).mapToObj(this::get);
  }

  @NotNull
  @Override
  public Iterator<ExprValue> iterator() {
    return stream().iterator();
  }

  @Nullable
  @Override
  public BigDecimal getNumber(int index) {
    return getNumberValueInternal(get(index));
  }

  @NotNull
  @Override
  public BigDecimal getNumberWithDefault(int index, @NotNull BigDecimal defaultValue) {
    BigDecimal number = getNumber(index);
    return number == null ? defaultValue : number;
  }

  @Override
  public int getInt(int index) {
    return ExprExecutorUtil.requireInt(requireNumber(index));
  }

  @Override
  public long getLong(int index) {
    return requireNumber(index).longValue();
  }

  @Override
  public int getIntWithDefault(int index, int defaultValue) {
    BigDecimal number = getNumber(index);
    return number == null ? defaultValue : ExprExecutorUtil.requireInt(number);
  }

  private BigDecimal requireNumber(int index) {
    BigDecimal number = getNumber(index);
    if (number == null) throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    return number;
  }

  @Nullable
  @Override
  public String getString(int index) {
    return getStringValueInternal(get(index));
  }

  @NotNull
  @Override
  public String getStringWithDefault(int index, @NotNull String defaultValue) {
    String string = getString(index);
    return string == null ? defaultValue : string;
  }

  @Nullable
  @Override
  public String getStringRepresentation(int index) {
    return getStringRepresentationInternal(get(index));
  }

  @NotNull
  @Override
  public String getStringRepresentationWithDefault(int index, @NotNull String defaultValue) {
    String string = getStringRepresentation(index);
    return string == null ? defaultValue : string;
  }

  /**
   * The elements of an array argument; any other value is an array of itself, undefined is empty.
   */
  @NotNull
  @Override
  public List<ExprValue> getArray(int index) {
    return get(index).toArrayValue().getValues();
  }

  /**
   * An error that the lambda gives is thrown, as an error argument is.
   */
  @Override
  public ExprValue executeLambda(int index, ExprValue... args) {
    ExprValue lambda = get(index);
    if (!(lambda instanceof LambdaExprValue)) throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    ExprValue result = ((LambdaExprValue) lambda).execute(Arrays.asList(args));
    if (result.isError()) throw new ErrorValueException((SpecialExprValue) result);
    return result;
  }

  @Override
  public void requireLambda(int index) {
    if (!(get(index) instanceof LambdaExprValue)) throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
  }

  @Override
  public void requireValue(int index) {
    if (get(index) instanceof LambdaExprValue) throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
  }

  @Override
  public ExprFunctionSupport shift(int count) {
    return new ExprFunctionSupport(myEnvironment, myValueContext, myArguments.subList(Math.min(count, size()), size()));
  }

  @Override
  public ExprFunctionSupport addArgument(int index, ExprValue argument) {
    List<Supplier<ExprValue>> arguments = new ArrayList<>(myArguments);
    arguments.add(index, () -> argument);
    return new ExprFunctionSupport(myEnvironment, myValueContext, arguments);
  }

  @NotNull
  @Override
  public Locale getSystemLocale() {
    return services().getSystemLocale();
  }

  @NotNull
  @Override
  public Locale getUserLocale() {
    return myValueContext.getUserLocale();
  }

  @NotNull
  @Override
  public TimeZone getUserTimeZone() {
    return myValueContext.getUserTimeZone();
  }

  @NotNull
  @Override
  public TimeZone getSystemTimeZone() {
    return services().getSystemTimeZone();
  }

  /**
   * Null for undefined, an empty array or a blank text; a text that is not a number, a struct or a
   * lambda is a type error, and so is an array of more than one value. An entity's number comes
   * from the expression context.
   */
  @Nullable
  public BigDecimal getNumberValueInternal(@NotNull ExprValue value) {
    value = single(value);
    if (value instanceof NumberExprValue) return ((NumberExprValue) value).getNumber();
    if (value instanceof StringExprValue) {
      String string = ((StringExprValue) value).getString();
      BigDecimal number = ExprExecutorUtil.parseNumber(string);
      if (number == null && !string.trim().isEmpty()) throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
      return number;
    }
    if (value instanceof EntityExprValue) return myEnvironment.myContext.getNumberValue(value);
    checkPlain(value);
    return null;
  }

  /**
   * Null for undefined; array elements are joined with ", ". An entity's text comes from the
   * expression context.
   */
  @Nullable
  public String getStringValueInternal(@NotNull ExprValue value) {
    return getString(value, false);
  }

  /**
   * Like the text value, except that an entity is shown as the user sees it, such as an issue key.
   */
  @Nullable
  public String getStringRepresentationInternal(@NotNull ExprValue value) {
    return getString(value, true);
  }

  /**
   * A field of an item, from the expression context.
   */
  @NotNull
  public ExprValue getFieldValue(@NotNull ItemIdentity item, @NotNull String fieldName) {
    return myEnvironment.myContext.getFieldValue(item, fieldName);
  }

  @NotNull
  public ComparableTuple getOrderInternal(@NotNull ExprValue value) {
    if (value instanceof NumberExprValue) return ComparableTuple.of(((NumberExprValue) value).getNumber());
    if (value instanceof StringExprValue) return ComparableTuple.of(((StringExprValue) value).getString());
    if (value.isUndefined()) return ComparableTuple.NIL;
    return myEnvironment.myContext.getOrder(value);
  }

  private String getString(ExprValue value, boolean representation) {
    if (value instanceof NumberExprValue) return ((NumberExprValue) value).toStringValue();
    if (value instanceof StringExprValue) return ((StringExprValue) value).getString();
    if (value instanceof ArrayExprValue) {
      List<String> strings = ((ArrayExprValue) value).recursiveFlattenAndCompact()
        .map(v -> getString(v, representation)).filter(Objects::nonNull).collect(Collectors.toList());
      return strings.isEmpty() ? null : String.join(", ", strings);
    }
    if (value instanceof EntityExprValue) {
      ExprContext context = myEnvironment.myContext;
      return representation ? context.getStringRepresentation(value) : context.getStringValue(value);
    }
    checkPlain(value);
    return null;
  }

  /**
   * The only element of an array, or the value itself.
   */
  private static ExprValue single(ExprValue value) {
    if (!(value instanceof ArrayExprValue)) return value;
    List<ExprValue> values = value.recursiveFlattenAndCompact().limit(2).collect(Collectors.toList());
    if (values.size() > 1) throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    return values.isEmpty() ? SpecialExprValue.UNDEFINED : values.get(0);
  }

  /**
   * Passes undefined; an error is thrown, other values are of a wrong type here.
   */
  private static void checkPlain(ExprValue value) {
    if (value.isUndefined()) return;
    throw new ErrorValueException(value.isError() ? (SpecialExprValue) value : SpecialExprValue.VALUE_TYPE_ERROR);
  }

  /**
   * What all the calls of one execution share.
   */
  static class Environment {
    final ExprFunctionServices myServices;
    final ExprContext myContext;
    final ExprCacheAccessor myCacheAccessor;

    Environment(ExprFunctionServices services, ExprContext context, ExprCacheAccessor cacheAccessor) {
      myServices = services;
      myContext = context;
      myCacheAccessor = cacheAccessor;
    }
  }
}
