// Stand-in for the Jira host API: fluent entity query, SELECT columns FROM entity WHERE ... ORDER BY ...
package com.atlassian.jira.entity;

import com.atlassian.jira.ofbiz.OfBizDelegator;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class Select {
  private final List<String> myColumns;
  private final List<EntityCondition> myConditions = new ArrayList<>();
  private final List<String> myOrderBy = new ArrayList<>();
  private String myEntity;
  private OfBizDelegator myDelegator;

  private Select(List<String> columns) {
    myColumns = columns;
  }

  public static Select columns(String... columns) {
    return new Select(Arrays.asList(columns));
  }

  public Select from(String entity) {
    myEntity = entity;
    return this;
  }

  public Select whereCondition(EntityCondition condition) {
    myConditions.add(condition);
    return this;
  }

  public Select andEqual(String field, Object value) {
    return whereCondition(new EntityExpr(field, EntityOperator.EQUALS, value));
  }

  /** Each entry is "field" or "field DESC". */
  public Select orderBy(String... orderBy) {
    myOrderBy.addAll(Arrays.asList(orderBy));
    return this;
  }

  /**
   * Jira's Select gives each step its own context type, so asList is reachable only after runWith;
   * this one-class stub allows any order and throws at asList when no delegator was set.
   */
  public Select runWith(OfBizDelegator delegator) {
    myDelegator = delegator;
    return this;
  }

  public List<GenericValue> asList() {
    List<EntityCondition> conditions = new ArrayList<>(myConditions);
    EntityCondition where = conditions.isEmpty() ? null : new EntityCondition() {
      @Override
      public boolean mapMatches(Map<String, ?> fields) {
        return conditions.stream().allMatch(c -> c.mapMatches(fields));
      }

      @Override
      public String toString() {
        return conditions.toString();
      }
    };
    return myDelegator.findByCondition(myEntity, where, myColumns, myOrderBy);
  }
}
