// Stand-in for the Jira host API: custom field searcher (declaration only).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public interface CustomFieldSearcher {
  void init(CustomFieldSearcherModuleDescriptor descriptor);

  CustomFieldSearcherModuleDescriptor getDescriptor();

  void init(CustomField field);

  SearcherInformation<CustomField> getSearchInformation();

  SearchInputTransformer getSearchInputTransformer();

  SearchRenderer getSearchRenderer();

  CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler();
}
