// Stand-in for the Jira host API: limits of the host's entity engine.
package com.atlassian.jira.ofbiz;

public final class DefaultOfBizDelegator {
  /** Most values one IN condition may hold. */
  private static final int QUERY_BATCH_SIZE = 1000;

  private DefaultOfBizDelegator() {
  }

  public static int getQueryBatchSize() {
    return QUERY_BATCH_SIZE;
  }
}
