package com.almworks.structure.commons.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

/**
 * Computes its value once, on the first {@link #get()}, and keeps it.
 */
public class StrongLazyReference<T> implements Supplier<T> {
  private final Supplier<? extends T> mySupplier;
  private volatile boolean myComputed;
  private T myValue;

  private StrongLazyReference(Supplier<? extends T> supplier) {
    mySupplier = supplier;
  }

  @NotNull
  public static <T> StrongLazyReference<T> create(@NotNull Supplier<? extends T> supplier) {
    return new StrongLazyReference<>(supplier);
  }

  @Override
  public T get() {
    if (!myComputed) {
      synchronized (this) {
        if (!myComputed) {
          myValue = mySupplier.get();
          myComputed = true;
        }
      }
    }
    return myValue;
  }

  /**
   * @return the value if it has been computed, else null
   */
  @Nullable
  public T getIfPresent() {
    return myComputed ? myValue : null;
  }
}
