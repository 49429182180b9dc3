// Stand-in for the Jira host: the issue index, a Lucene index in memory of the in-memory issues, updated when they change.
package host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.index.ReindexIssuesCompletedEvent;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.label.Label;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.*;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.BytesRef;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One document an issue, with the stored fields issue_id, key, projid, type, status, priority, resolution (-1 when
 * unresolved), assignee, reporter, parent, labels, fixfor, component, customfield_N (ids, keys or texts of the values)
 * and the fields of the indexers of the custom fields' searchers.
 */
public class IssueIndex {
  public static final String ISSUE_ID = "issue_id";

  private final HostData myData;
  private final EventPublisher myEvents;
  private final IndexWriter myWriter;
  private final SearcherManager mySearchers;

  public IssueIndex(HostData data, EventPublisher events) {
    myData = data;
    myEvents = events;
    try {
      myWriter = new IndexWriter(new RAMDirectory(), new IndexWriterConfig(new StandardAnalyzer()));
      for (HostIssue issue : data.myIssues.values()) {
        myWriter.addDocument(document(issue));
      }
      myWriter.commit();
      mySearchers = new SearcherManager(myWriter, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Indexes the issues again and tells the listeners of the host's reindex events. */
  void reindex(Collection<HostIssue> issues) {
    try {
      for (HostIssue issue : issues) {
        myWriter.updateDocument(new Term(ISSUE_ID, issue.getId().toString()), document(issue));
      }
      myWriter.commit();
      mySearchers.maybeRefreshBlocking();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    myEvents.publish(new ReindexIssuesCompletedEvent());
  }

  /** Gives the collector the documents of the issues that the Lucene query, if any, matches too. */
  void search(Collection<Long> issueIds, Query andQuery, Collector collector) throws IOException {
    List<BytesRef> ids = issueIds.stream().map(id -> new BytesRef(id.toString())).collect(Collectors.toList());
    BooleanQuery.Builder query = new BooleanQuery.Builder().add(new TermInSetQuery(ISSUE_ID, ids), BooleanClause.Occur.FILTER);
    if (andQuery != null) query.add(andQuery, BooleanClause.Occur.MUST);
    IndexSearcher searcher = mySearchers.acquire();
    try {
      searcher.search(query.build(), collector);
    } finally {
      mySearchers.release(searcher);
    }
  }

  @SuppressWarnings("unchecked")
  private Document document(HostIssue issue) {
    Document doc = new Document();
    add(doc, ISSUE_ID, issue.getId());
    add(doc, "key", issue.getKey());
    add(doc, "projid", issue.getProjectId());
    add(doc, "type", issue.getIssueTypeId());
    add(doc, "status", issue.getStatus() == null ? null : issue.getStatus().getId());
    add(doc, "priority", issue.getPriority() == null ? null : issue.getPriority().getId());
    add(doc, "resolution", issue.getResolutionId() == null ? "-1" : issue.getResolutionId());
    add(doc, "assignee", issue.getAssignee() == null ? null : issue.getAssignee().getKey());
    add(doc, "reporter", issue.getReporter() == null ? null : issue.getReporter().getKey());
    add(doc, "parent", issue.getParentId());
    for (Label label : issue.myLabels) {
      add(doc, "labels", label.getLabel());
    }
    for (HostProject.Constant version : issue.myFixVersions) {
      add(doc, "fixfor", version.getId());
    }
    for (HostProject.Constant component : issue.myComponents) {
      add(doc, "component", component.getId());
    }
    for (HostCustomField field : myData.myCustomFields.values()) {
      for (String value : HostCustomField.indexValues(issue.getCustomFieldValue(field))) {
        add(doc, field.getId(), value);
      }
      if (field.mySearcher != null) {
        for (FieldIndexer indexer : field.mySearcher.getSearchInformation().getRelatedIndexers()) {
          indexer.addIndex(doc, issue);
        }
      }
    }
    return doc;
  }

  private static void add(Document doc, String field, Object value) {
    if (value != null) doc.add(new StringField(field, value.toString(), Field.Store.YES));
  }
}
