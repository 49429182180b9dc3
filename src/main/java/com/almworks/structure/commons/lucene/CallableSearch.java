package com.almworks.structure.commons.lucene;

import com.almworks.jira.structure.api.util.CallableE;
import com.atlassian.jira.issue.search.SearchException;

/**
 * A search that answers yes or no.
 */
public interface CallableSearch extends CallableE<Boolean, SearchException> {
}
