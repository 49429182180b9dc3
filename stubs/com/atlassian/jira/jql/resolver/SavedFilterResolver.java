// Stand-in for the Jira host API: finds the saved filters that JQL values name, by name or by id.
package com.atlassian.jira.jql.resolver;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

public class SavedFilterResolver {
  private final SearchRequestManager mySearchRequestManager;

  public SavedFilterResolver(SearchRequestManager searchRequestManager) {
    mySearchRequestManager = searchRequestManager;
  }

  /** A text value is looked up as a name, then as an id; values that match nothing are skipped. */
  public List<SearchRequest> getSearchRequest(ApplicationUser user, List<QueryLiteral> values) {
    List<SearchRequest> result = new ArrayList<>();
    for (QueryLiteral value : values) {
      if (value.getLongValue() != null) {
        addById(user, value.getLongValue(), result);
      } else if (value.getStringValue() != null) {
        List<SearchRequest> byName = mySearchRequestManager.findByNameIgnoreCase(value.getStringValue());
        if (!byName.isEmpty()) {
          result.addAll(byName);
        } else if (value.getStringValue().trim().matches("\\d+")) {
          addById(user, Long.valueOf(value.getStringValue().trim()), result);
        }
      }
    }
    return result;
  }

  private void addById(ApplicationUser user, Long id, List<SearchRequest> result) {
    SearchRequest filter = mySearchRequestManager.getSearchRequestById(user, id);
    if (filter != null) result.add(filter);
  }
}
