/*
 * Fills the inherited map with one converted value per issue, and issues whose texts are equal
 * share one converter result.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.util.La;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a single-valued field and converts the text of the value; each distinct text is converted once.
 */
public class CachedLaSingleValueReader<V> extends IssueIndexReader<V> {
  private final String myField;
  private final La<String, V> myConverter;
  private final Map<String, V> myConverted = new HashMap<>();

  public CachedLaSingleValueReader(String field, La<String, V> converter) {
    myField = field;
    myConverter = converter;
  }

  @Override
  protected void readIssues0(LongSizedIterable issueIds, Query query, StructureLuceneHelper helper) throws SearchException {
    // If an issue has several values, the last one given replaces the earlier ones. A text the
    // converter turns into null isn't kept by computeIfAbsent, so it is converted again each time
    // it appears.
    helper.readIssueField(issueIds, query, myField,
      (issueId, value) -> myValues.put(issueId, myConverted.computeIfAbsent(value, myConverter::la)));
  }
}
