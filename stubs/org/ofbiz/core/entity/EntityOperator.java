// Stand-in for the OfBiz entity engine: the operators of a condition.
package org.ofbiz.core.entity;

public enum EntityOperator {
  EQUALS,
  IN
}
