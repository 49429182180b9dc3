// Stand-in for the fugue library: suppliers that retry a failing supplier.
package com.atlassian.fugue.retry;

import com.google.common.base.Supplier;

public class RetryFactory {
  private RetryFactory() {
  }

  /**
   * Calls supplier up to tries times. Each failure goes to handler first; if all attempts fail,
   * the last exception is thrown.
   */
  public static <A> Supplier<A> create(Supplier<A> supplier, int tries, ExceptionHandler handler) {
    return () -> {
      RuntimeException last = null;
      for (int i = 0; i < tries; i++) {
        try {
          return supplier.get();
        } catch (RuntimeException e) {
          handler.handle(e);
          last = e;
        }
      }
      throw last != null ? last : new IllegalArgumentException("tries: " + tries);
    };
  }
}
