// Stand-in for the Jira host API: turns a free-text custom field's search form input into JQL.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;

public class FreeTextCustomFieldSearchInputTransformer implements SearchInputTransformer {
  // The stand-in host has no search forms, so there is no input to transform.
  public FreeTextCustomFieldSearchInputTransformer(CustomField field, ClauseNames clauseNames, String urlParameterName,
    CustomFieldInputHelper customFieldInputHelper)
  {
  }
}
