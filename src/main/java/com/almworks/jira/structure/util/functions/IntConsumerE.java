package com.almworks.jira.structure.util.functions;

/**
 * {@link java.util.function.IntConsumer IntConsumer} that declares checked exceptions
 */
@FunctionalInterface
public interface IntConsumerE<E extends Exception> {
  /**
   * Performs this operation on the given int value and may throw the declared checked exception E.
   */
  void accept(int value) throws E;
}
