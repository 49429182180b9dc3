// Stand-in for the Jira host API: which page of search results to return; only "all of them" is used here.
package com.atlassian.jira.web.bean;

public final class PagerFilter {
  private static final PagerFilter UNLIMITED = new PagerFilter();

  private PagerFilter() {
  }

  public static PagerFilter getUnlimitedFilter() {
    return UNLIMITED;
  }
}
