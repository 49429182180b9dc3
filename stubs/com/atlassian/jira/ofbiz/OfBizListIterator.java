// Stand-in for the Jira host API: rows of an entity query, read one by one; must be closed (declaration only).
package com.atlassian.jira.ofbiz;

import org.ofbiz.core.entity.GenericValue;

public interface OfBizListIterator extends Iterable<GenericValue>, AutoCloseable {
  @Override
  void close();
}
