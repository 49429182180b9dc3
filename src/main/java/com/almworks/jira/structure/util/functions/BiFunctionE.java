package com.almworks.jira.structure.util.functions;

/**
 * {@link java.util.function.BiFunction BiFunction} that declares checked exceptions
 */
@SuppressWarnings("NullableProblems")
@FunctionalInterface
public interface BiFunctionE<T, U, R, E extends Exception> {
    /**
     * Applies this function to the given arguments.
     *
     * @param t the first function argument
     * @param u the second function argument
     * @return the function result
     */
    R apply(T t, U u) throws E;
}
