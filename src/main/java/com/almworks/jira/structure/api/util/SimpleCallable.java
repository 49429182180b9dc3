package com.almworks.jira.structure.api.util;

/**
 * A callable that throws no checked exceptions.
 */
public interface SimpleCallable<T> extends CallableE<T, RuntimeException> {
  @Override
  T call();
}
