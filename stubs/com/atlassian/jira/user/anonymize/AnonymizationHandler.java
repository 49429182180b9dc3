// Stand-in for the Jira host API: a plug-in's part in anonymizing a user, with a preview of what it changes (declaration only).
package com.atlassian.jira.user.anonymize;

import com.atlassian.jira.bc.ServiceResult;

import java.util.Collection;

public interface AnonymizationHandler<T> {
  Collection<AffectedEntity> getAffectedEntities(T parameter);

  ServiceResult update(T parameter);
}
