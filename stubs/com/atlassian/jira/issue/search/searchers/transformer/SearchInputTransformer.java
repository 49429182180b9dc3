// Stand-in for the Jira host API: searcher input transformer (declaration only).
package com.atlassian.jira.issue.search.searchers.transformer;

public interface SearchInputTransformer {
}
