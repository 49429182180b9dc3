package com.almworks.jira.structure.util.functions;

/**
 * {@link java.util.function.BiConsumer BiConsumer} that declares checked exceptions
 */
@SuppressWarnings({"NullableProblems"})
@FunctionalInterface
public interface BiConsumerE<T, U, E extends Exception> {
  /**
   * Performs an operation on the given arguments.
   *
   * @param t the first input argument
   * @param u the second input argument
   */
  void accept(T t, U u) throws E;
}
