// Stand-in for the Jira host API: adds a field's value to an issue's index document (declaration only).
package com.atlassian.jira.issue.index.indexers;

import com.atlassian.jira.issue.Issue;

import org.apache.lucene.document.Document;

public interface FieldIndexer {
  String getId();

  String getDocumentFieldId();

  void addIndex(Document document, Issue issue);

  boolean isFieldVisibleAndInScope(Issue issue);
}
