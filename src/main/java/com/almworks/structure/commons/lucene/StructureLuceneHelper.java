/*
 * Turns a set of issue IDs into a term filter on the stored ID field and runs it, with an optional
 * JQL query, through the host's search provider. Each stored value of one field is then streamed
 * to the caller's consumer. Only the ID field and the requested field are loaded from each hit,
 * and the search runs as the current user unless security is overridden.
 */
package com.almworks.structure.commons.lucene;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.util.BytesRef;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads stored fields of issues from the host's issue index.
 */
public class StructureLuceneHelper {
  public static final String ISSUE_ID_FIELD = "issue_id";

  private final SearchProvider mySearchProvider;

  public StructureLuceneHelper(SearchProvider searchProvider) {
    mySearchProvider = searchProvider;
  }

  public interface IssueIndexSingleFieldConsumer {
    void consume(long issueId, String value);
  }

  /**
   * Gives the consumer each value of the field of each of the issues that the user of {@link StructureAuth} may see
   * (all, if security is overridden) and that match the query, if there is one. An issue without a value isn't given.
   */
  public void readIssueField(@NotNull LongIterable issueIds, @Nullable Query query, @NotNull String field,
    @NotNull IssueIndexSingleFieldConsumer consumer) throws SearchException
  {
    List<BytesRef> ids = new ArrayList<>();
    for (LongIterator it : issueIds) {
      // IDs are matched as text terms: issue 10042 becomes the term "10042" of the ID field.
      ids.add(new BytesRef(String.valueOf(it.value())));
    }
    // With no IDs there is nothing to filter by, so no search runs and the consumer is never
    // called.
    if (ids.isEmpty()) return;
    Set<String> fields = new HashSet<>();
    fields.add(ISSUE_ID_FIELD);
    fields.add(field);
    // Without a query the JQL is empty, so the ID filter and what the user may see alone choose
    // the issues.
    Query jql = query != null ? query : JqlQueryBuilder.newBuilder().buildQuery();
    SimpleCollector collector = new SimpleCollector() {
      private LeafReader myReader;

      @Override
      protected void doSetNextReader(LeafReaderContext context) {
        // Document numbers given to collect are relative to the current index segment, so the
        // reader must be swapped for each segment before any of its documents are collected.
        myReader = context.reader();
      }

      @Override
      public void collect(int doc) throws IOException {
        Document document = myReader.document(doc, fields);
        String id = document.get(ISSUE_ID_FIELD);
        // A hit without a stored ID can't be tied to an issue, so it is skipped.
        if (id == null) return;
        long issueId = Long.parseLong(id);
        // A many-valued field calls the consumer once per value; a hit with no value for the field
        // doesn't call it at all.
        for (String value : document.getValues(field)) {
          consumer.consume(issueId, value);
        }
      }

      @Override
      public boolean needsScores() {
        return false;
      }
    };
    TermInSetQuery idQuery = new TermInSetQuery(ISSUE_ID_FIELD, ids);
    if (StructureAuth.isSecurityOverridden()) {
      mySearchProvider.searchOverrideSecurity(jql, StructureAuth.getUser(), collector, idQuery);
    } else {
      mySearchProvider.search(jql, StructureAuth.getUser(), collector, idQuery);
    }
  }
}
