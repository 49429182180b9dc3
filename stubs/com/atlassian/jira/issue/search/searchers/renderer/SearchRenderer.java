// Stand-in for the Jira host API: searcher renderer (declaration only).
package com.atlassian.jira.issue.search.searchers.renderer;

public interface SearchRenderer {
}
