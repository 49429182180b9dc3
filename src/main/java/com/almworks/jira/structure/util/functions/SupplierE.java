/*
 * Supplier whose get may throw the checked exception type E.
 */
package com.almworks.jira.structure.util.functions;

@SuppressWarnings("NullableProblems")
@FunctionalInterface
public interface SupplierE<T, E extends Exception> {
  T get() throws E;
}
