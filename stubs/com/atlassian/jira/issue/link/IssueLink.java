// Stand-in for the Jira host API: a link between two issues (declaration only).
package com.atlassian.jira.issue.link;

public interface IssueLink {
  Long getId();

  Long getLinkTypeId();

  Long getSourceId();

  Long getDestinationId();

  // Position among the source's outward links of this type; may be null.
  Long getSequence();
}
