package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.generic.GenericItemHistoryRecord;

import java.util.Comparator;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates states that work out a value of a generic item from its history records, such as when
 * and by whom it was created: each state picks one record and reads the value from it.
 */
public class HistoryBasedLoadingStateSupplier<T> {
  private static final Comparator<GenericItemHistoryRecord> EARLIEST =
    Comparator.comparing(GenericItemHistoryRecord::isCreate).reversed().thenComparingLong(GenericItemHistoryRecord::getTimestamp);

  private final Comparator<GenericItemHistoryRecord> myPreference;
  private final Function<GenericItemHistoryRecord, T> myValue;

  private HistoryBasedLoadingStateSupplier(Comparator<GenericItemHistoryRecord> preference, Function<GenericItemHistoryRecord, T> value) {
    myPreference = preference;
    myValue = value;
  }

  /**
   * Time of the creation record, or of the earliest record.
   */
  public static HistoryBasedLoadingStateSupplier<Long> createdTimeStateSupplier() {
    return new HistoryBasedLoadingStateSupplier<>(EARLIEST, GenericItemHistoryRecord::getTimestamp);
  }

  /**
   * Time of the latest record.
   */
  public static HistoryBasedLoadingStateSupplier<Long> updatedTimeStateSupplier() {
    return new HistoryBasedLoadingStateSupplier<>(Comparator.comparingLong(GenericItemHistoryRecord::getTimestamp).reversed(),
      GenericItemHistoryRecord::getTimestamp);
  }

  /**
   * Key of the author of the creation record, or of the earliest record.
   */
  public static HistoryBasedLoadingStateSupplier<String> creatorIdStateSupplier() {
    return new HistoryBasedLoadingStateSupplier<>(EARLIEST, GenericItemHistoryRecord::getAuthorKey);
  }

  @NotNull
  public HistoryBasedLoadingState<T> createState() {
    return new HistoryBasedLoadingState<>(this);
  }

  public static class HistoryBasedLoadingState<T> {
    private final HistoryBasedLoadingStateSupplier<T> mySupplier;
    private GenericItemHistoryRecord myRecord;

    private HistoryBasedLoadingState(HistoryBasedLoadingStateSupplier<T> supplier) {
      mySupplier = supplier;
    }

    public void observeRecord(@NotNull GenericItemHistoryRecord record) {
      if (myRecord == null || mySupplier.myPreference.compare(record, myRecord) < 0) {
        myRecord = record;
      }
    }

    /**
     * @return the value, or the default if no record was observed
     */
    @Nullable
    public T getValue(@Nullable T defaultValue) {
      return myRecord == null ? defaultValue : mySupplier.myValue.apply(myRecord);
    }
  }
}
