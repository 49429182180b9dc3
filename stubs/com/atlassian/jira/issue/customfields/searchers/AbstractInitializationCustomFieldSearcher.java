// Stand-in for the Jira host API: base of custom field searchers, keeping the searcher's module descriptor.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public abstract class AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher {
  private CustomFieldSearcherModuleDescriptor myDescriptor;

  @Override
  public void init(CustomFieldSearcherModuleDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  @Override
  public CustomFieldSearcherModuleDescriptor getDescriptor() {
    return myDescriptor;
  }
}
