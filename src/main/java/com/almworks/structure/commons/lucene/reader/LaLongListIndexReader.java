/*
 * Collects, for each issue, the parsed numbers of every value of the field into a list that is
 * created on the first value kept.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.util.La;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

/**
 * Reads a many-valued field as a list of numbers; values the parser turns into null are left out.
 */
public class LaLongListIndexReader extends IssueIndexReader<LongList> {
  private final String myField;
  private final La<String, Long> myParser;

  public LaLongListIndexReader(String field, La<String, Long> parser) {
    myField = field;
    myParser = parser;
  }

  @Override
  protected void readIssues0(LongSizedIterable issueIds, Query query, StructureLuceneHelper helper) throws SearchException {
    helper.readIssueField(issueIds, query, myField, (issueId, value) -> {
      Long n = myParser.la(value);
      if (n == null) return;
      // The cast holds because this reader puts into the inherited map only lists it creates
      // itself.
      LongArray list = (LongArray) myValues.get(issueId);
      // An issue whose values all parse to null gets no entry at all, not an empty list.
      if (list == null) myValues.put(issueId, list = new LongArray());
      list.add(n);
    });
  }
}
