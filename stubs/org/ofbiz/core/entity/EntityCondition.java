// Stand-in for the OfBiz entity engine: a condition on the fields of a row.
package org.ofbiz.core.entity;

import java.util.Map;

public abstract class EntityCondition {
  public abstract boolean mapMatches(Map<String, ?> fields);
}
