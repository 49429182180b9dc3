package com.almworks.jira.structure.api.util;

import com.almworks.jira.structure.api.error.StructureException;

/**
 * A callable that may throw {@link StructureException}.
 */
public interface StructureCallable<T> extends CallableE<T, StructureException> {
  @Override
  T call() throws StructureException;
}
