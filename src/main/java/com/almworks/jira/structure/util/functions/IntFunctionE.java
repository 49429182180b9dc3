package com.almworks.jira.structure.util.functions;

/**
 * {@link java.util.function.IntFunction IntFunction} that declares checked exceptions
 */
@FunctionalInterface
public interface IntFunctionE<R, E extends Exception> {
  /**
   * Applies this function to the given int value and may throw the declared checked exception E.
   */
  R apply(int value) throws E;
}
