/*
 * Converts expression values into typed attribute values, with the conversion chosen by
 * ValueFormat. A caller checks or fetches a factory for a format, applies it to an ExprContext,
 * and calls convert on the converter it gets back. Each converter is a visitor: convert sends the
 * value to the matching visit method, and AbstractValueVisitor turns any error raised during a
 * visit into an error attribute value. TypedValueVisitor routes every concrete value kind through
 * a single convert0, while JsonValueVisitor and UnchangedValueVisitor handle each kind separately.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprContext;
import com.almworks.jira.structure.expr.executor.ErrorValueException;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExprValueVisitor;
import com.almworks.jira.structure.expr.value.LambdaExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;
import com.almworks.jira.structure.expr.value.StructExprValue;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class ExprAttributeConverters {
  /**
   * Factories are stored rather than converters because each converter keeps the ExprContext it
   * was built with, so applying a factory gives a converter bound to that context. DURATION and
   * TIME reuse the number converter but cut the number to a long with BigDecimal.longValue, which
   * drops the fraction: 1.9 becomes 1 and -1.9 becomes -1. NUMBER keeps the BigDecimal as it is.
   * ANY and the ExtendedValueTools format both keep the value's own shape.
   */
  private final Map<ValueFormat<?>, Function<ExprContext, ExprAttributeConverter<?>>> myConverterConstructors =
    ImmutableMap.<ValueFormat<?>, Function<ExprContext, ExprAttributeConverter<?>>>builder()
      .put(ValueFormat.NUMBER, (Function<ExprContext, ExprAttributeConverter<?>>) ctx -> new NumberValueVisitor<>(ctx, Function.identity()))
      .put(ValueFormat.DURATION, (Function<ExprContext, ExprAttributeConverter<?>>) ctx -> new NumberValueVisitor<>(ctx, BigDecimal::longValue))
      .put(ValueFormat.TIME, (Function<ExprContext, ExprAttributeConverter<?>>) ctx -> new NumberValueVisitor<>(ctx, BigDecimal::longValue))
      .put(ValueFormat.JSON_OBJECT, (Function<ExprContext, ExprAttributeConverter<?>>) JsonValueVisitor::new)
      .put(ValueFormat.ORDER, (Function<ExprContext, ExprAttributeConverter<?>>) OrderValueVisitor::new)
      .put(ValueFormat.ANY, (Function<ExprContext, ExprAttributeConverter<?>>) UnchangedValueVisitor::new)
      .put(ValueFormat.TEXT, (Function<ExprContext, ExprAttributeConverter<?>>) StringValueVisitor::new)
      .put(ValueFormat.BOOLEAN, (Function<ExprContext, ExprAttributeConverter<?>>) BooleanValueVisitor::new)
      .put(ExtendedValueTools.VALUE_FORMAT, (Function<ExprContext, ExprAttributeConverter<?>>) UnchangedValueVisitor::new)
      .build();

  /**
   * A format is supported exactly when it is a key of the immutable constructor map, so
   * getConverterConstructor returns non-null for exactly these formats.
   */
  public boolean isFormatSupported(ValueFormat<?> format) {
    return myConverterConstructors.containsKey(format);
  }

  /**
   * Returns converter from expression value to attribute value of {@code format} if {@code format} is supported,
   * {@code null} otherwise
   * @see #isFormatSupported(ValueFormat)
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public Function<ExprContext, ExprAttributeConverter<?>> getConverterConstructor(ValueFormat<?> format) {
    return myConverterConstructors.get(format);
  }

  /**
   * Turns one expression value into an attribute value of type T; every implementation here is an
   * AbstractValueVisitor.
   */
  public interface ExprAttributeConverter<T> {
    AttributeValue<T> convert(ExprValue value);
  }

  /**
   * Wraps each result in a small map instead of failing. Plain values go under "value": numbers
   * and strings directly, arrays and structs as the context's string representation. Errors and
   * lambdas go under "error" with the error code, and undefined becomes "undefined" set to true.
   * Only an entity without a string representation makes the whole conversion an error.
   */
  private static class JsonValueVisitor extends AbstractValueVisitor<Map> {
    public JsonValueVisitor(ExprContext exprContext) {
      super(exprContext);
    }

    @Override
    public Map<String, ?> visitNumber(NumberExprValue numberExprValue) {
      return ImmutableMap.of("value", numberExprValue.getNumber());
    }

    @Override
    public Map<String, ?> visitString(StringExprValue stringExprValue) {
      return ImmutableMap.of("value", stringExprValue.getString());
    }

    @Override
    public Map<String, ?> visitArray(ArrayExprValue arrayExprValue) {
      return ImmutableMap.of("value", convertToString(arrayExprValue));
    }

    @Override
    public Map<String, ?> visitEntity(EntityExprValue entityExprValue) {
      String value = convertToString(entityExprValue);
      if (value == null) {
        throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
      } else {
        return ImmutableMap.of("value", value);
      }
    }

    @Override
    public Map<String, ?> visitStruct(StructExprValue structExprValue) {
      return ImmutableMap.of("value", convertToString(structExprValue));
    }

    @Override
    public Map<String, ?> visitLambda(LambdaExprValue lambdaExprValue) {
      // Overrides the base class, which throws for lambdas, so a lambda yields a map holding the
      // type error code and the lambda's text instead of an error value.
      return ImmutableMap.of("error", SpecialExprValue.VALUE_TYPE_ERROR.getErrorCode(), "lambda", lambdaExprValue.toString());
    }

    @Override
    public Map<String, ?> visitError(SpecialExprValue specialExprValue) {
      // The error is carried as data inside the map, so convert returns an ordinary value here
      // rather than an error attribute value.
      return ImmutableMap.of("error", specialExprValue.getErrorCode());
    }

    @Override
    public Map<String, ?> visitUndefined() {
      return ImmutableMap.of("undefined", true);
    }
  }

  /**
   * Maps any concrete value to the ComparableTuple the context computes for ordering; undefined
   * still gives null through the base class.
   */
  private static class OrderValueVisitor extends TypedValueVisitor<Comparable> {
    public OrderValueVisitor(ExprContext exprContext) {
      super(exprContext);
    }

    @Override
    protected ComparableTuple convert0(ExprValue exprValue) {
      //noinspection unchecked
      return myExprContext.getOrder(exprValue);
    }
  }

  /**
   * Keeps values in plain Java form: numbers and strings as raw values, entities as their item
   * identity, arrays as lists and structs as maps. Elements are converted recursively with this
   * same visitor. An error or lambda anywhere inside makes the whole result an error, while a
   * nested undefined becomes a null element or null map value.
   */
  private static class UnchangedValueVisitor extends AbstractValueVisitor<Object> {
    public UnchangedValueVisitor(ExprContext exprContext) {
      super(exprContext);
    }

    @Override
    public Object visitNumber(NumberExprValue numberExprValue) {
      return numberExprValue.getNumber();
    }

    @Override
    public Object visitString(StringExprValue stringExprValue) {
      return stringExprValue.getString();
    }

    @Override
    public Object visitEntity(EntityExprValue entityExprValue) {
      return entityExprValue.getItemIdentity();
    }

    @Override
    public Object visitArray(ArrayExprValue arrayExprValue) {
      return arrayExprValue.toArrayValue()
                           .stream()
                           .map(v -> v.accept(this))
                           .collect(Collectors.toList());
    }

    @Override
    public Object visitStruct(StructExprValue structExprValue) {
      Map<String, Object> map = new HashMap<>();
      structExprValue.getMap().forEach((key, value) -> {
        map.put(key, value.accept(this));
      });
      return map;
    }
  }

  private static class StringValueVisitor extends TypedValueVisitor<String> {
    StringValueVisitor(ExprContext exprContext) {
      super(exprContext);
    }

    /**
     * Every concrete kind, including arrays, structs and entities, becomes the context's string
     * representation of it.
     */
    @Override
    protected String convert0(ExprValue exprValue) {
      return convertToString(exprValue);
    }
  }

  private static class NumberValueVisitor<T> extends TypedValueVisitor<T> {
    private final Function<BigDecimal, T> myFunction;

    public NumberValueVisitor(ExprContext exprContext, Function<BigDecimal, T> function) {
      super(exprContext);
      myFunction = function;
    }

    @Override
    protected T convert0(ExprValue exprValue) {
      // The context decides how a non-number becomes a number; when it gives null, the result is
      // null and myFunction is not called.
      BigDecimal bigDecimal = myExprContext.getNumberValue(exprValue);
      return bigDecimal == null ? null : myFunction.apply(bigDecimal);
    }
  }

  private static class BooleanValueVisitor extends TypedValueVisitor<Boolean> {
    public BooleanValueVisitor(ExprContext exprContext) {
      super(exprContext);
    }

    @Override
    protected Boolean convert0(ExprValue exprValue) {
      // Every concrete value becomes its truthiness, but undefined yields null rather than false
      // because visitUndefined is inherited unchanged.
      return exprValue.isTruthy();
    }
  }

  /**
   * Sends numbers, strings, entities, structs and arrays to convert0, so a subclass writes only
   * one conversion; lambdas, errors and undefined keep the base handling.
   */
  private static abstract class TypedValueVisitor<T> extends AbstractValueVisitor<T> {
    TypedValueVisitor(ExprContext exprContext) {
      super(exprContext);
    }

    @Override
    public T visitNumber(NumberExprValue numberExprValue) {
      return convert0(numberExprValue);
    }

    @Override
    public T visitString(StringExprValue stringExprValue) {
      return convert0(stringExprValue);
    }

    @Override
    public T visitEntity(EntityExprValue entityExprValue) {
      return convert0(entityExprValue);
    }

    @Override
    public T visitStruct(StructExprValue structExprValue) {
      return convert0(structExprValue);
    }

    @Override
    public T visitArray(ArrayExprValue arrayExprValue) {
      return convert0(arrayExprValue);
    }

    protected abstract T convert0(ExprValue exprValue);
  }

  /**
   * Base of every converter here: convert runs the visitor and wraps its result with
   * AttributeValue.ofNullable. Error values and lambdas throw ErrorValueException, which convert
   * catches and turns into an error attribute value carrying the original error value as data.
   * Undefined returns null.
   */
  static abstract class AbstractValueVisitor<T> implements ExprValueVisitor<T>, ExprAttributeConverter<T> {
    protected final ExprContext myExprContext;

    public AbstractValueVisitor(ExprContext exprContext) {
      myExprContext = exprContext;
    }

    @Override
    public AttributeValue<T> convert(ExprValue exprValue) {
      try {
        return AttributeValue.ofNullable(exprValue.accept(this));
      } catch (ErrorValueException ex) {
        return AttributeValue.error().withData(ex.getErrorValue());
      }
    }

    protected String convertToString(ExprValue exprValue) {
      return myExprContext.getStringRepresentation(exprValue);
    }

    @Override
    public T visitLambda(LambdaExprValue lambdaExprValue) {
      throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    }

    @Override
    public T visitError(SpecialExprValue specialExprValue) {
      throw new ErrorValueException(specialExprValue);
    }

    @Override
    public T visitUndefined() {
      return null;
    }
  }

}
