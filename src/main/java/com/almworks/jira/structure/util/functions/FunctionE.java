package com.almworks.jira.structure.util.functions;

/**
 * {@link java.util.function.Function Function} that declares checked exceptions
 */
@SuppressWarnings("NullableProblems")
@FunctionalInterface
public interface FunctionE<T, R, E extends Exception> {
  /**
   * Applies this function to the given argument.
   *
   * @param t the function argument
   * @return the function result
   */
  R apply(T t) throws E;
}
