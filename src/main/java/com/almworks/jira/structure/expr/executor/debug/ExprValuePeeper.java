package com.almworks.jira.structure.expr.executor.debug;

/**
 * A debugger's view into one execution: the executor computes every value through the suppliers
 * this factory gives.
 */
public interface ExprValuePeeper extends ExprValueSupplierFactory {
}
