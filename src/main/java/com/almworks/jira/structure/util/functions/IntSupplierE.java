package com.almworks.jira.structure.util.functions;

/**
 * {@link java.util.function.IntSupplier IntSupplier} that declares checked exceptions
 */
@FunctionalInterface
public interface IntSupplierE<E extends Exception> {
  /**
   * Returns an int result and may throw the declared checked exception E.
   */
  int getAsInt() throws E;
}
