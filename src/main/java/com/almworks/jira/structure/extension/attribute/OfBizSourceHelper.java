/*
 * Binds an OfBizDelegator to one table and its id column, so callers can fetch a single row by id
 * or stream the rows that match a list of ids or any entity condition to a consumer.
 */
package com.almworks.jira.structure.extension.attribute;

import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;

import java.util.Collection;
import java.util.function.Consumer;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

public class OfBizSourceHelper {
  private final OfBizDelegator myDelegator;
  private final String myTableName;
  private final String myIdColumnName;

  public OfBizSourceHelper(OfBizDelegator delegator, String tableName, String idColumnName) {
    myDelegator = delegator;
    myTableName = tableName;
    myIdColumnName = idColumnName;
  }

  public GenericValue findById(Long id) {
    return myDelegator.findById(myTableName, id);
  }

  public void iterateOver(Collection<Long> ids, Consumer<GenericValue> consumer) {
    // Builds a single IN condition over the id column, so all ids are fetched with one query
    // through the condition overload.
    EntityCondition condition = new EntityExpr(myIdColumnName, EntityOperator.IN, ids);
    iterateOver(condition, consumer);
  }

  public void iterateOver(EntityCondition condition, Consumer<GenericValue> consumer) {
    // The iterator is closed in the finally block, so it is released even when the consumer throws
    // part-way through.
    OfBizListIterator it = myDelegator.findListIteratorByCondition(myTableName, condition);
    try {
      it.forEach(consumer);
    } finally {
      it.close();
    }
  }
}
