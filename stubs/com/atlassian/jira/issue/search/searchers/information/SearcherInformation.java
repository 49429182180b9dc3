// Stand-in for the Jira host API: what a searcher searches and indexes (declaration only).
package com.atlassian.jira.issue.search.searchers.information;

import com.atlassian.jira.issue.index.indexers.FieldIndexer;

import java.util.List;

public interface SearcherInformation<T> {
  String getId();

  String getNameKey();

  T getField();

  // The indexers the host runs for every issue it (re)indexes.
  List<FieldIndexer> getRelatedIndexers();
}
