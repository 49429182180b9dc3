// Stand-in for the Jira host API: renders a custom field's search form.
package com.atlassian.jira.issue.customfields.searchers.renderer;

import com.atlassian.jira.issue.customfields.DefaultCustomFieldValueProvider;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.web.FieldVisibilityManager;

public class CustomFieldRenderer implements SearchRenderer {
  // The stand-in host has no issue navigator, so there is no search form to render.
  public CustomFieldRenderer(ClauseNames clauseNames, CustomFieldSearcherModuleDescriptor descriptor, CustomField field,
    DefaultCustomFieldValueProvider valueProvider, FieldVisibilityManager fieldVisibilityManager)
  {
  }
}
