// Stand-in for the Jira host API: entity engine access (declaration only).
package com.atlassian.jira.ofbiz;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.GenericValue;

import java.util.Collection;
import java.util.List;

public interface OfBizDelegator {
  GenericValue findById(String entityName, Long id);

  OfBizListIterator findListIteratorByCondition(String entityName, EntityCondition condition);

  /** Rows matching the condition (all if null), with the given fields (all if null), sorted as "field [ASC|DESC]". */
  List<GenericValue> findByCondition(String entityName, EntityCondition condition, Collection<String> fieldsToSelect, List<String> orderBy);
}
