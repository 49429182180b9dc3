package com.almworks.jira.structure.util.functions;

/**
 * {@link java.util.function.Consumer Consumer} that declares checked exceptions
 */
@SuppressWarnings("NullableProblems")
@FunctionalInterface
public interface ConsumerE<T, E extends Exception> {
  /**
   * Performs this operation on the given argument.
   *
   * @param t the input argument
   */
  void accept(T t) throws E;
}
