// Stand-in for the Jira host API: issue link type manager (declaration only).
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {
  IssueLinkType getIssueLinkType(Long id);

  Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks);
}
