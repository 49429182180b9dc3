/*
 * Mutable data passed between the copy steps: the source issues and cloner parameters as input,
 * the cloner state between validation and cloning, and the cloner result afterwards. The fields
 * are package-private and assigned directly by the job.
 */
package com.almworks.jira.structure.copy;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.clone.IssueClonerParams;
import com.almworks.jira.structure.clone.IssueClonerResult;
import com.almworks.jira.structure.clone.IssueClonerState;

class CopyState {
  LongList sourceIssues;
  IssueClonerParams clonerParams;
  IssueClonerState clonerState;
  IssueClonerResult clonerResult;

  private CopyState(LongList sourceIssues, IssueClonerParams clonerParams, IssueClonerState clonerState,
    IssueClonerResult clonerResult)
  {
    this.sourceIssues = sourceIssues;
    this.clonerParams = clonerParams;
    this.clonerState = clonerState;
    this.clonerResult = clonerResult;
  }

  public CopyState() {
    this(null, null, null, null);
  }

  /**
   * Shallow copy: both instances share the same list, parameters, state and result objects; only
   * field reassignments stay separate.
   */
  public CopyState(CopyState other) {
    this(other.sourceIssues, other.clonerParams, other.clonerState, other.clonerResult);
  }

  @Override
  public String toString() {
    return "CopyState{" +
      "sourceIssues=" + sourceIssues +
      ", clonerParams=" + clonerParams +
      ", clonerState=" + clonerState +
      ", clonerResult=" + clonerResult +
      '}';
  }
}
