/*
 * Holds an attribute value together with sequence numbers for when it was calculated, last
 * confirmed valid and invalidated, plus a usage generation and an optional System.nanoTime
 * expiration deadline. Instances never change: markUsed, invalidate, revalidate and supersede
 * build a new instance through createOptimized, or return this when nothing changes.
 * createInstance picks the compact Light form when all three sequences coincide with no expiration
 * and no absence, and the Heavy form otherwise. Each new instance is then passed through
 * UndefinedCachedValueCache.getCachedInstanceIfPossible before it is returned. isOutdated tells
 * callers whether the value may be reused without recalculation.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.LoadedValue;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Immutable value with validation, invalidation, and outdation information.
 * Supports expiration by time.
 */
@Immutable
abstract public class CachedValue<T> implements LoadedValue<T> {
  @NotNull
  private final AttributeValue<T> myValue;
  /**
   * Kept in the base class, so both forms store it apart from the three main sequences; only
   * revalidate replaces it.
   */
  private final int myItemsValidationSequence;
  /**
   * Usage generation: markUsed never lowers it, and supersede takes the stored value's generation.
   */
  private final int myGeneration;

  protected CachedValue(@NotNull AttributeValue<T> value, int itemsValidationSequence, int generation) {
    myGeneration = generation;
    myValue = value;
    myItemsValidationSequence = itemsValidationSequence;
  }

  /**
   * @param value new value
   */
  private static <T> CachedValue<T> createOptimized(@NotNull AttributeValue<T> value, int valueSequence, int validationSequence,
    int itemsValidationSequence, int invalidationSequence, long expirationNanos, int generation, boolean isAbsent)
  {
    CachedValue<T> uncachedInstance =
      createInstance(value, valueSequence, validationSequence, itemsValidationSequence, invalidationSequence,
        expirationNanos, generation, isAbsent);
    return UndefinedCachedValueCache.getCachedInstanceIfPossible(uncachedInstance);
  }

  /**
   * @param value new value
   */
  @NotNull
  private static <T> CachedValue<T> createInstance(@NotNull AttributeValue<T> value, int valueSequence, int validationSequence,
    int itemsValidationSequence, int invalidationSequence, long expirationNanos, int generation, boolean isAbsent)
  {
    // Light stores one int for value, validation and invalidation, so all three must be equal.
    // Example: sequences 7, 7, 7 with no expiration give Light; of(v, 7, ...) passes invalidation
    // 0, so it gives Heavy unless the sequence is 0.
    if (expirationNanos == 0 && !isAbsent && valueSequence == validationSequence && valueSequence == invalidationSequence) {
      return new Light<T>(value, valueSequence, itemsValidationSequence, generation);
    } else {
      return new Heavy<T>(value, valueSequence, validationSequence, itemsValidationSequence, invalidationSequence, expirationNanos, generation, isAbsent);
    }
  }

  public static <T> CachedValue<T> of(AttributeValue<T> value, int sequence, int itemsValidationSequence, int generation) {
    // Invalidation is 0, so the result is not outdated unless something later invalidates it.
    return createOptimized(value, sequence, sequence, itemsValidationSequence, 0, 0, generation, false);
  }

  public static <T> CachedValue<T> withExpiration(AttributeValue<T> value, int sequence, int itemsValidationSequence, long expirationNanos,
    int generation)
  {
    // expirationNanos is an absolute System.nanoTime deadline, compared in Heavy.isExpired; 0
    // means no expiration.
    return createOptimized(value, sequence, sequence, itemsValidationSequence, 0, expirationNanos, generation, false);
  }

  public static <T> CachedValue<T> absent(int sequence, int generation) {
    // The absent flag forces Heavy, and Heavy.isOutdated is true for absent values, so this
    // placeholder never counts as fresh; the given sequence goes into the invalidation slot.
    return createOptimized(AttributeValue.<T>absent(), 0, 0, 0, sequence, 0, generation, true);
  }

  public CachedValue<T> markUsed(int generation) {
    // An equal or older generation leaves this instance as it is; only a strictly newer one
    // creates a copy with all other fields kept.
    if (generation <= myGeneration) {
      // do not overwrite value with older generation
      return this;
    }
    return createOptimized(myValue, getValueSequence(), getValidationSequence(), myItemsValidationSequence, getInvalidationSequence(),
      getExpirationNanos(), generation, isAbsent());
  }

  public int getGeneration() {
    return myGeneration;
  }

  @Override
  public abstract boolean isOutdated();

  @Override
  public @NotNull AttributeValue<T> getValue() {
    return myValue;
  }

  public abstract int getValueSequence();

  public abstract int getValidationSequence();

  public int getItemsValidationSequence() {
    return myItemsValidationSequence;
  }

  public abstract int getInvalidationSequence();

  public abstract long getExpirationNanos();

  public abstract boolean isAbsent();

  public boolean isCalculatedLaterThan(@NotNull CachedValue<?> value) {
    // Compares calculation sequences only; validation and invalidation are ignored.
    return getValueSequence() > value.getValueSequence();
  }
  /**
   * @return instance with sequence to replace replaced value
   */
  @NotNull
  public CachedValue<T> invalidate(int sequence) {
    assert sequence > 0 : sequence;
    // Invalidation only moves forward past both the validation and any earlier invalidation.
    // Example: validation 5, invalidation 3: invalidate(4) returns this, while invalidate(6) sets
    // invalidation 6 > 5, so the value becomes outdated.
    if (getValidationSequence() < sequence && getInvalidationSequence() < sequence) {
      return createOptimized(myValue, getValueSequence(), getValidationSequence(), myItemsValidationSequence, sequence,
        getExpirationNanos(), getGeneration(), isAbsent());
    }
    return this;
  }

  /** @noinspection RedundantIfStatement*/
  public CachedValue<T> revalidate(int validationSequence, int itemValidationSequence, long newExpirationNanos) {
    // Fresh values need no revalidation, so their expiration and items sequence are left as they
    // are.
    if (!isOutdated()) {
      return this;
    }
    // A validation older than the last invalidation does not cover that change, so the value stays
    // outdated.
    if (validationSequence < getInvalidationSequence()) {
      return this;
    }
    // Keeps the invariant validation >= value sequence that the constructors assert.
    if (validationSequence < getValueSequence()) {
      return this;
    }
    // Example: value 3, validation 3, invalidation 6; revalidate(7, ...) sets validation 7 >= 6,
    // so the value is no longer outdated by sequence; expiration is replaced and generation kept.
    return createOptimized(
      myValue,
      getValueSequence(),
      validationSequence,
      itemValidationSequence,
      getInvalidationSequence(),
      newExpirationNanos,
      myGeneration,
      isAbsent());
  }

  @NotNull
  public CachedValue<T> supersede(@NotNull CachedValue<T> previousValue) {
    // Merges this candidate with previousValue, the one it would replace, keeping whichever
    // carries newer information.
    if (previousValue == this)
      return this;

    assert previousValue.myGeneration >= this.myGeneration;

    // A previous value calculated later wins outright.
    if (this.getValueSequence() < previousValue.getValueSequence()) {
      return previousValue;
    }

    // A later validation also wins. With equal validations, previous also wins when this has a
    // nonzero invalidation older than previous's.
    if (this.getValidationSequence() < previousValue.getValidationSequence()) {
      return previousValue;
    } else if (
      this.getValidationSequence() == previousValue.getValidationSequence() &&
      this.getInvalidationSequence() > 0 &&
      this.getInvalidationSequence() < previousValue.getInvalidationSequence())
    {
      return previousValue;
    }

    // The merged value keeps the newest invalidation seen by either side, so an invalidation
    // recorded on the old value is not lost.
    int invalidationSequence = Math.max(getInvalidationSequence(), previousValue.getInvalidationSequence());
    // An equal, present value keeps previous's value sequence, so recalculating the same result
    // does not make the value look newer to isCalculatedLaterThan.
    if (!isAbsent() && myValue.equals(previousValue.myValue)) {
      return createOptimized(
        myValue,
        previousValue.getValueSequence(),
        getValidationSequence(),
        myItemsValidationSequence,
        invalidationSequence,
        getExpirationNanos(),
        previousValue.myGeneration,
        false);
    }

    // Nothing differs that the merge would change, so no new instance is built.
    if (invalidationSequence == getInvalidationSequence() && myGeneration == previousValue.myGeneration) {
      return this;
    }

    return createOptimized(
      myValue,
      getValueSequence(),
      getValidationSequence(),
      myItemsValidationSequence,
      invalidationSequence,
      getExpirationNanos(),
      previousValue.myGeneration,
      this.isAbsent());
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
      .append("value", myValue)
      .append("S.value", getValueSequence())
      .append("S.validation", getValidationSequence())
      .append("S.itemsValidation", myItemsValidationSequence)
      .append("S.invalidation", getInvalidationSequence())
      .append("S.expiration", getExpirationNanos())
      .append("S.generation", myGeneration)
      .toString();
  }

  /**
   * Checked by asserts in both constructors; all sequences are non-negative and validation never
   * precedes calculation.
   */
  protected boolean invariants() {
    return
      getValueSequence() >= 0 &&
      getValidationSequence() >= 0 &&
      getInvalidationSequence() >= 0 &&
      myItemsValidationSequence >= 0 &&
      getValidationSequence() >= getValueSequence();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CachedValue)) return false;

    CachedValue<?> that = (CachedValue<?>) o;

    // Sequences are read through the getters, so a Light and a Heavy with the same numbers compare
    // equal; hashCode uses the same getters to stay consistent.
    return
      getValueSequence() == that.getValueSequence() &&
      getValidationSequence() == that.getValidationSequence() &&
      myItemsValidationSequence == that.myItemsValidationSequence &&
      getInvalidationSequence() == that.getInvalidationSequence() &&
      getExpirationNanos() == that.getExpirationNanos() &&
      myGeneration == that.myGeneration &&
      Objects.equals(myValue, that.myValue);
  }

  @Override
  public int hashCode() {
    int result = getValue().hashCode();
    result = 31 * result + getValueSequence();
    result = 31 * result + getValidationSequence();
    result = 31 * result + getItemsValidationSequence();
    result = 31 * result + getInvalidationSequence();
    result = 31 * result + Long.hashCode(getExpirationNanos());
    result = 31 * result + (getGeneration());
    return result;
  }

  private static class Light<T> extends CachedValue<T> {
    private final int myForestSequence;

    private Light(@NotNull AttributeValue<T> value, int forestSequence, int itemsValidationSequence, int generation) {
      super(value, itemsValidationSequence, generation);
      myForestSequence = forestSequence;
      assert invariants() : this;
    }

    @Override
    public boolean isOutdated() {
      return false;
    }

    @Override
    public int getValueSequence() {
      return myForestSequence;
    }

    @Override
    public int getValidationSequence() {
      return myForestSequence;
    }

    @Override
    public int getInvalidationSequence() {
      return myForestSequence;
    }

    @Override
    public long getExpirationNanos() {
      return 0;
    }

    @Override
    public boolean isAbsent() {
      return false;
    }
  }

  private static class Heavy<T> extends CachedValue<T> {
    private final int myValueSequence;
    private final int myValidationSequence;
    private final int myInvalidationSequence;
    private final long myExpirationNanos;
    private final boolean myAbsent;

    private Heavy(@NotNull AttributeValue<T> value, int valueSequence, int validationSequence, int itemsValidationSequence, int invalidationSequence,
      long expirationNanos, int generation, boolean absent)
    {
      super(value, itemsValidationSequence, generation);
      myValueSequence = valueSequence;
      myValidationSequence = validationSequence;
      myInvalidationSequence = invalidationSequence;
      myExpirationNanos = expirationNanos;
      myAbsent = absent;
      assert invariants() : this;
    }

    @Override
    public boolean isOutdated() {
      // Outdated when invalidated after the last validation, when absent, or when past the
      // deadline.
      return myInvalidationSequence > myValidationSequence || myAbsent || isExpired();
    }

    public boolean isExpired() {
      if (myExpirationNanos == 0) return false;
      long nanos = System.nanoTime();
      // Subtracting before comparing with 0 keeps the test right across nanoTime wraparound, as
      // System.nanoTime requires. Example: deadline 1000, now 1001 gives 1 > 0, so the value has
      // expired.
      return nanos - myExpirationNanos > 0;
    }

    @Override
    public int getValueSequence() {
      return myValueSequence;
    }

    @Override
    public int getValidationSequence() {
      return myValidationSequence;
    }

    @Override
    public int getInvalidationSequence() {
      return myInvalidationSequence;
    }

    @Override
    public long getExpirationNanos() {
      return myExpirationNanos;
    }

    @Override
    public boolean isAbsent() {
      return myAbsent;
    }
  }
}
