// Stand-in for the Jira host API: module descriptor of a custom field searcher (declaration only).
package com.atlassian.jira.plugin.customfield;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.plugin.ModuleDescriptor;

public interface CustomFieldSearcherModuleDescriptor extends ModuleDescriptor<CustomFieldSearcher> {
}
