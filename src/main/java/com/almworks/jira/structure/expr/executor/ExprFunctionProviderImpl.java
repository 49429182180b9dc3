/*
 * Builds a name-to-function map of every formula function once, in the constructor, and answers
 * all lookups from it: single functions, their descriptions, and the sorted list of all functions.
 * Most entries are small lambdas or helper function objects configured with a lambda. Equality and
 * field access are written here and cast the arguments to ExprFunctionSupport, which gives them
 * its value conversions and the expression context. Function info is built anew on each request
 * from the name alone, with a description key derived from it and a hidden flag for operator
 * functions.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprFunctionInfo;
import com.almworks.jira.structure.expr.ExprFunctionInfoBean;
import com.almworks.jira.structure.expr.ExprFunctionProvider;
import com.almworks.jira.structure.expr.parser.ExprFixedToken;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;
import com.almworks.jira.structure.expr.value.StructExprValue;
import com.atlassian.jira.user.util.UserManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The functions of the formula language by their canonical names, operators included: "a + b" calls
 * sum, "a.b" calls access.
 */
public class ExprFunctionProviderImpl implements ExprFunctionProvider {
  private static final String DESCRIPTION_KEY_PREFIX = "s.expr.function.";

  /**
   * Keys are the canonical names that lookups use; the map is filled only by the constructor and
   * not changed after.
   */
  private final Map<String, ExprFunction> myFunctions = new HashMap<>();

  public ExprFunctionProviderImpl(ExprFunctionServices services) {
    // Read once and shared by the three user functions below.
    UserManager userManager = services.getUserManager();

    // logic and comparison
    add("if", args -> {
      // With fewer than two arguments there is no (test, result) pair. Tests are read in order up
      // to the first truthy one, and results of pairs not chosen are never read: if(false, 1, 2)
      // checks one test and returns 2 as the default, and if(false, 1) gives undefined.
      args.requireMinimum(2);
      return ExprExecutorUtil.pickPeer(args, 0, i -> args.get(i).isTruthy());
    });
    // allMatch and anyMatch stop at the first argument that decides the result, and arguments are
    // read lazily, so later ones, errors included, are not evaluated: and(a, b) with a falsy a
    // never reads b.
    add("and", args -> ExprValue.of(args.stream().allMatch(ExprValue::isTruthy)));
    add("or", args -> ExprValue.of(args.stream().anyMatch(ExprValue::isTruthy)));
    add("not", new UnaryLogicalFunction(v -> !v.isTruthy()));
    // Both take exactly two arguments; ne is the plain negation of eq, so two undefined values are
    // equal and ne gives false.
    add("eq", args -> ExprValue.of(equal(args)));
    add("ne", args -> ExprValue.of(!equal(args)));
    add("lt", new ComparisonFunction(false, (a, b) -> a.compareTo(b) < 0));
    add("le", new ComparisonFunction(true, (a, b) -> a.compareTo(b) <= 0));
    add("gt", new ComparisonFunction(false, (a, b) -> a.compareTo(b) > 0));
    add("ge", new ComparisonFunction(true, (a, b) -> a.compareTo(b) >= 0));
    add("isundefined", new UnaryLogicalFunction(ExprValue::isUndefined));
    add("defined", new UnaryLogicalFunction(v -> !v.isUndefined()));
    add("isnumber", new UnaryLogicalFunction(v -> v instanceof NumberExprValue));
    add("isstring", new UnaryLogicalFunction(v -> v instanceof StringExprValue));
    add("isarray", new UnaryLogicalFunction(v -> v instanceof ArrayExprValue));
    add("case", new CaseFunction());
    add("choose", new ChooseFunction());

    // numbers
    add("sum", NumberVarargsFunction.reducing(null, BigDecimal::add));
    add("minus", new AntiCommutativeNumberFunction(BigDecimal.ZERO, BigDecimal::subtract));
    add("mul", NumberVarargsFunction.reducing(null, (a, b) -> a.multiply(b, ExprExecutorUtil.MATH_CONTEXT)));
    add("div", new AntiCommutativeNumberFunction(BigDecimal.ONE, (a, b) -> a.divide(b, ExprExecutorUtil.MATH_CONTEXT)));
    // Values are collected to count them, and an empty list gives undefined instead of a division
    // by zero. average(1, 2) gives 3 / 2 = 1.5 in the DECIMAL128 context.
    add("average", new NumberVarargsFunction(null, numbers -> {
      List<BigDecimal> list = numbers.collect(Collectors.toList());
      return list.isEmpty() ? SpecialExprValue.UNDEFINED
        : ExprValue.of(list.stream().reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(list.size()), ExprExecutorUtil.MATH_CONTEXT));
    }));
    add("min", UMinMaxFunction.min());
    add("max", UMinMaxFunction.max());
    add("minby", UMinMaxByFunction.min());
    add("maxby", UMinMaxByFunction.max());
    add("mod", new NumberBinaryFunction((a, b) -> ExprValue.of(a.remainder(b, ExprExecutorUtil.MATH_CONTEXT))));
    add("pow", new NumberBinaryFunction((a, b) -> ExprValue.of(Math.pow(a.doubleValue(), b.doubleValue()))));
    add("round", args -> {
      args.require(1, 2);
      BigDecimal number = args.getNumber(0);
      // HALF_UP rounds halves away from zero: round(2.345, 2) gives 2.35 and round(-2.5) gives -3.
      // A negative scale rounds left of the point, so round(1250, -2) gives 1.3E+3. A scale that
      // is not an integer is an invalid value.
      return number == null ? SpecialExprValue.UNDEFINED : ExprValue.of(number.setScale(args.getIntWithDefault(1, 0), RoundingMode.HALF_UP));
    });
    add("abs", new UnaryNumberFunction(n -> ExprValue.of(n.abs())));
    // A scale of zero with FLOOR or CEILING moves toward negative or positive infinity:
    // floor(-1.5) gives -2, ceiling(-1.5) gives -1.
    add("floor", new UnaryNumberFunction(n -> ExprValue.of(n.setScale(0, RoundingMode.FLOOR))));
    add("ceiling", new UnaryNumberFunction(n -> ExprValue.of(n.setScale(0, RoundingMode.CEILING))));
    add("sqrt", new UnaryNumberFunction(n -> ExprValue.of(Math.sqrt(n.doubleValue()))));
    add("ln", new UnaryNumberFunction(n -> ExprValue.of(Math.log(n.doubleValue()))));
    // Without a second argument the base is 10, so log(1000) gives about 3; the result comes from
    // doubles, not from the decimal context.
    add("log", new LogFunction((n, base) -> ExprValue.of(Math.log(n.doubleValue()) / Math.log(base == null ? 10 : base.doubleValue()))));
    add("number", new NumberConversionFunction());

    // texts
    add("concat", new ConcatFunction());
    add("upper", new UnaryTextFunction(s -> ExprValue.of(s.toUpperCase(Locale.ROOT))));
    add("lower", new UnaryTextFunction(s -> ExprValue.of(s.toLowerCase(Locale.ROOT))));
    add("trim", new UnaryTextFunction(s -> ExprValue.of(s.trim())));
    add("len", new UnaryTextFunction(s -> ExprValue.of(s.length())));
    add("mid", new MidFunction());
    add("join", new JoinFunction());

    // arrays
    add("access", ExprFunction.withArgumentCount(2, ExprFunctionProviderImpl::access));
    add("array", new ArrayFunction());
    add("map", new MapFunction());
    add("filter", new BinaryStreamFunction((stream, args) -> {
      args.requireLambda(0);
      // The lambda check runs when the filtered stream is built, not per element, so the type
      // error does not depend on any element reaching the predicate.
      return stream.filter(v -> args.executeLambda(0, v).isTruthy());
    }) {
      @Override
      public boolean isConsumingImplicitLambda(int parameterIndex) {
        return parameterIndex == 1;
      }
    });
    add("any", new BooleanTerminalFunction(Stream::anyMatch));
    add("all", new BooleanTerminalFunction(Stream::allMatch));
    add("first", new UnaryTerminalFunction.First());
    add("last", new UnaryTerminalFunction.Last());
    add("isempty", new UnaryTerminalFunction.IsEmpty());
    add("size", new UnaryTerminalFunction.Size());
    // Only top-level undefined elements are dropped; nested arrays stay as they are.
    add("compact", new UnaryStreamFunction((stream, args) -> stream.filter(v -> !v.isUndefined())));
    add("flatten", new UnaryStreamFunction((stream, args) -> stream.flatMap(ExprValue::recursiveFlattenAndCompact)));
    // distinct uses the equals of the values, not the eq comparison, so values that eq calls
    // equal, such as "a" and "A", can both remain.
    add("unique", new UnaryStreamFunction((stream, args) -> stream.distinct()));
    add("mergearrays", new MergeArraysFunction());
    add("contains", new ContainsFunction());
    add("containsany", new ContainsAnyFunction());
    add("containsall", new ContainsAllFunction());

    // date and time
    add("now", new NowFunction());
    add("today", new TodayFunction());
    add("datetime", new ParseDateTimeFunction(true));
    add("date", new ParseDateTimeFunction(false));
    add("makedate", new DateTimeCreationFunction(3, v -> LocalDateTime.of(v[0], v[1], v[2], 0, 0)));
    add("makedatetime", new DateTimeCreationFunction(6, v -> LocalDateTime.of(v[0], v[1], v[2], v[3], v[4], v[5])));
    add("year", new DateTimeElementFunction(LocalDateTime::getYear));
    add("month", new DateTimeElementFunction(LocalDateTime::getMonthValue));
    add("day", new DateTimeElementFunction(LocalDateTime::getDayOfMonth));
    add("hour", new DateTimeElementFunction(LocalDateTime::getHour));
    add("minute", new DateTimeElementFunction(LocalDateTime::getMinute));
    add("second", new DateTimeElementFunction(LocalDateTime::getSecond));
    // Monday gives 1 and Sunday 7, by the DayOfWeek numbering of java.time.
    add("weekday", new DateTimeElementFunction(d -> d.getDayOfWeek().getValue()));
    add("startofday", new DateTimeConversionFunction(d -> d.truncatedTo(ChronoUnit.DAYS)));
    add("startofmonth", new DateTimeConversionFunction(d -> d.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS)));
    add("daysbetween", new BinaryDateTimeFunction(between(ChronoUnit.DAYS)));
    add("hoursbetween", new BinaryDateTimeFunction(between(ChronoUnit.HOURS)));
    add("monthsbetween", new BinaryDateTimeFunction(between(ChronoUnit.MONTHS)));
    add("yearsbetween", new BinaryDateTimeFunction(between(ChronoUnit.YEARS)));
    add("formatdatetime", new AdvancedDateTimeFunction.Format());
    add("parsedatetime", new AdvancedDateTimeFunction.Parse());
    add("dateset", new UpdateDateTimeFunction.Set());
    add("dateadd", new UpdateDateTimeFunction.Add());
    add("datesubtract", new UpdateDateTimeFunction.Subtract());
    add("duration", new ParseDurationFunction(false));
    add("jiraduration", new ParseDurationFunction(true));
    add("calendarduration", new CalendarDurationFunction());

    // users
    add("userdisplayname", new UserFunction(userManager, u -> ExprValue.of(u.getDisplayName())));
    add("useremail", new UserFunction(userManager, u -> ExprValue.of(u.getEmailAddress())));
    add("username", new UserFunction(userManager, u -> ExprValue.of(u.getName())));
  }

  private void add(String name, ExprFunction function) {
    // A name added twice keeps the later function.
    myFunctions.put(name, function);
  }

  private static boolean equal(ExprFunctionArguments args) {
    args.require(2);
    // The comparer needs the conversions of ExprFunctionSupport, so the arguments are cast to it.
    return new ExprEqualityComparer((ExprFunctionSupport) args).compareTwo(args.get(0), args.get(1));
  }

  private static BiFunction<LocalDateTime, LocalDateTime, ExprValue> between(ChronoUnit unit) {
    // Counts whole units from a to b, cut toward zero, and is negative when b is before a: from
    // 10:00 on the 1st to 09:00 on the 3rd is 1 day, or 47 hours.
    return (a, b) -> ExprValue.of(unit.between(a, b));
  }

  /**
   * A field of an entity (from the expression context), a member of a struct, or the same for each
   * element of an array; undefined for anything else.
   */
  private static ExprValue access(ExprFunctionArguments args) {
    // A field name that reads as undefined gives undefined without evaluating the target.
    String field = args.getString(1);
    return field == null ? SpecialExprValue.UNDEFINED : access(args.get(0), field, (ExprFunctionSupport) args);
  }

  private static ExprValue access(ExprValue target, String field, ExprFunctionSupport support) {
    if (target instanceof ArrayExprValue) {
      // Each element is accessed by the same rules, so nesting is kept: an array of arrays of
      // items gives an array of arrays of field values.
      return ArrayExprValue.wrap(((ArrayExprValue) target).stream().map(v -> access(v, field, support)).collect(Collectors.toList()));
    }
    if (target instanceof StructExprValue) {
      ExprValue value = ((StructExprValue) target).getMap().get(field);
      // A missing member is undefined rather than null.
      return value == null ? SpecialExprValue.UNDEFINED : value;
    }
    if (target instanceof EntityExprValue) {
      return support.getFieldValue(((EntityExprValue) target).getItemIdentity(), field);
    }
    // Numbers, texts and any other value have no fields.
    return SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public ExprFunction getFunction(String name) {
    // Null for a name that is not registered; names are matched as stored, with no
    // canonicalization here.
    return myFunctions.get(name);
  }

  @Nullable
  @Override
  public ExprFunctionInfo getFunctionInfo(String name) {
    // Info exists only for registered names and is built fresh on each call.
    return myFunctions.containsKey(name) ? info(name) : null;
  }

  @NotNull
  @Override
  public List<ExprFunctionInfo> getAvailableFunctions() {
    List<ExprFunctionInfo> infos = new ArrayList<>();
    // Sorted by name so the list order does not depend on the hash map.
    myFunctions.keySet().stream().sorted().forEach(name -> infos.add(info(name)));
    return infos;
  }

  /**
   * The functions behind operators and the dot are hidden from the list.
   */
  private static ExprFunctionInfo info(String name) {
    // && binds tighter than ||, so a name is hidden when it is an operator's function other than
    // concat and sum, or when it is the access function behind the dot.
    boolean hidden = ExprFixedToken.FUNCTIONS.containsValue(name) && !"concat".equals(name) && !"sum".equals(name)
      || ExprFixedToken.ACCESS_FUNCTION_NAME.equals(name);
    // The description key is the prefix followed by the canonical name, such as
    // s.expr.function.round.
    return new ExprFunctionInfoBean(name, DESCRIPTION_KEY_PREFIX + name, null, hidden);
  }
}
