package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSizedIterable;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.link.Direction;
import com.atlassian.query.Query;

/**
 * Reads the issues linked to each issue by links of one type and direction. The links come through
 * the accessor, which is made for the same type and direction.
 */
public class IssueLinksIndexReader extends IssueIndexReader<LongList> {
  private final LinkAccessor myAccessor;

  public IssueLinksIndexReader(long linkTypeId, Direction direction, LinkAccessor accessor) {
    myAccessor = accessor;
  }

  @Override
  protected void readIssues0(LongSizedIterable issueIds, Query query, StructureLuceneHelper helper) {
    for (LongIterator it : issueIds) {
      myValues.put(it.value(), myAccessor.getParents(it.value()));
    }
  }
}
