package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a value of each of a set of issues from the issue index and keeps it by issue ID.
 */
public abstract class IssueIndexReader<V> {
  private static final Logger logger = LoggerFactory.getLogger(IssueIndexReader.class);

  protected final LongObjHppcOpenHashMap<V> myValues = new LongObjHppcOpenHashMap<>();

  /**
   * Reads the values of the issues that match the query, if there is one. A failed search is logged
   * and leaves the values read so far.
   */
  public void readIssues(@NotNull LongSizedIterable issueIds, @Nullable Query query, @NotNull StructureLuceneHelper helper) {
    try {
      readIssues0(issueIds, query, helper);
    } catch (SearchException e) {
      logger.warn("cannot read the issue index", e);
    }
  }

  protected abstract void readIssues0(LongSizedIterable issueIds, @Nullable Query query, StructureLuceneHelper helper) throws SearchException;

  @Nullable
  public V getValue(long issueId) {
    return myValues.get(issueId);
  }

  /**
   * Adds the values read to the map, replacing values it had for the same issues.
   */
  public void mergeValuesInto(@NotNull LongObjHppcOpenHashMap<V> target) {
    for (LongObjIterator<V> it : myValues.iterator()) {
      target.put(it.left(), it.right());
    }
  }
}
