package com.almworks.jira.structure.api.util;

/**
 * A callable that declares the one checked exception it may throw.
 */
public interface CallableE<T, E extends Exception> {
  T call() throws E;
}
