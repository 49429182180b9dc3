package com.almworks.jira.structure.customfield.index;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;

import org.apache.lucene.document.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Doesn't store, and doesn't need to store, any data.
 * The purpose here is for the JIRA to call addIndex whenever any issue is being reindexed
 * So we may with high probability detect reindexing triggered
 */
public class IndexMonitor implements FieldIndexer {
  private static final Logger log = LoggerFactory.getLogger(IndexMonitor.class);

  private final Listener myListener;
  private final String myCustomFieldId;

  IndexMonitor(Listener listener, CustomField customField) {
    myListener = listener;
    myCustomFieldId = customField.getId();
  }

  @Override
  public String getId() {
    return myCustomFieldId;
  }

  @Override
  public String getDocumentFieldId() {
    return myCustomFieldId;
  }

  @Override
  public void addIndex(Document document, Issue issue) {
    log.debug("reindexing '{}'", issue);
    final Long issueId = issue.getId();
    // getId() may return null, and the listener takes a primitive long, so passing a null id would
    // throw on unboxing; such issues are skipped.
    if (issueId != null) {
      myListener.reindexing(issueId, issue.getProjectId());
    }
  }

  @Override
  public boolean isFieldVisibleAndInScope(Issue issue) {
    return false;
  }

  /**
   * Called when any issue reindexing is detected.
   */
  public interface Listener {
    /**
     * projectId stays boxed because the issue may carry no project id.
     */
    void reindexing(long issueId, Long projectId);
  }
}
