/*
 * Sorts values of mixed types: compare ranks each value into one of six tiers by type and only
 * looks inside a value when both share a tier, while COMPARATOR applies it to ValueWrapper
 * instances with case-insensitive strings. The single shared instance only hands out wrappers;
 * PayloadWrapper carries an object that plays no part in ordering.
 */
package com.almworks.jira.structure.api.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * An order over values of any type. Null goes first, then booleans, numbers (by value), strings,
 * other comparable values of the same class, and last everything else by class name and text.
 * Wrapped values compare strings ignoring case.
 */
public class TotalOrder {
  /**
   * A null wrapper sorts before any wrapper, and two null wrappers are equal; only non-null
   * wrappers are unwrapped and compared.
   */
  public static final Comparator<ValueWrapper> COMPARATOR = (a, b) -> {
    if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
    return compare(a.getValue(), b.getValue(), true);
  };

  private static final TotalOrder CASE_INSENSITIVE = new TotalOrder();

  private TotalOrder() {}

  public static TotalOrder withCaseInsensitiveStringComparison() {
    return CASE_INSENSITIVE;
  }

  @NotNull
  public ValueWrapper wrap(@Nullable Object value) {
    return new ValueWrapper(value);
  }

  /** @return a wrapper ordered by {@code value} that carries {@code payload} */
  @NotNull
  public <T> PayloadWrapper<T> wrap(@Nullable Object value, @Nullable T payload) {
    return new PayloadWrapper<>(value, payload);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static int compare(@Nullable Object a, @Nullable Object b, boolean caseInsensitive) {
    int ra = rank(a);
    int rb = rank(b);
    // The tier decides first, so Boolean true sorts before Integer 0, and any number before the
    // string "0".
    if (ra != rb) return Integer.compare(ra, rb);
    switch (ra) {
    case 0:
      return 0;
    case 2:
      return compareNumbers((Number) a, (Number) b);
    case 3:
      return caseInsensitive ? String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b) : ((String) a).compareTo((String) b);
    case 1:
    case 4:
      // Comparable values of different classes in the same tier fall through to class name and
      // text, so they are never cast against each other.
      if (a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
      // fall through
    default:
      int c = a.getClass().getName().compareTo(b.getClass().getName());
      return c != 0 ? c : String.valueOf(a).compareTo(String.valueOf(b));
    }
  }

  private static int rank(Object v) {
    if (v == null) return 0;
    if (v instanceof Boolean) return 1;
    if (v instanceof Number) return 2;
    if (v instanceof String) return 3;
    if (v instanceof Comparable) return 4;
    return 5;
  }

  private static int compareNumbers(Number a, Number b) {
    // Long, Integer, Short and Byte compare exactly as longs: Integer 3 and Long 3 are equal.
    if (isIntegral(a) && isIntegral(b)) return Long.compare(a.longValue(), b.longValue());
    double da = a.doubleValue();
    double db = b.doubleValue();
    // NaN and infinities have no BigDecimal form, so Double.compare orders them instead, putting
    // NaN above positive infinity.
    if (Double.isNaN(da) || Double.isNaN(db) || Double.isInfinite(da) || Double.isInfinite(db)) return Double.compare(da, db);
    // Compares the decimal text, not the binary double: Float 0.1f and Double 0.1 both print "0.1"
    // and compare equal, and "2.0" equals "2" because BigDecimal.compareTo ignores scale.
    return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
  }

  private static boolean isIntegral(Number n) {
    return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
  }

  public static class ValueWrapper {
    private final Object myValue;

    ValueWrapper(Object value) {
      myValue = value;
    }

    public Object getValue() {
      return myValue;
    }

    @Override
    public String toString() {
      return String.valueOf(myValue);
    }
  }

  public static class PayloadWrapper<T> extends ValueWrapper {
    private final T myPayload;

    PayloadWrapper(Object value, T payload) {
      super(value);
      myPayload = payload;
    }

    public T getPayload() {
      return myPayload;
    }
  }
}
