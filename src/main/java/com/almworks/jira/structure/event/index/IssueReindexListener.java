/*
 * Callbacks for reindex of given issues, a full reindex, or one project.
 */
package com.almworks.jira.structure.event.index;

import com.almworks.integers.LongSizedIterable;

public interface IssueReindexListener {
  void reindexDone(LongSizedIterable issueIds);

  void fullReindexDone();

  void projectReindexDone(long projectId);
}
