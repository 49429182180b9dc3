// Stand-in for the Jira host API: module descriptor of a custom field type (declaration only).
package com.atlassian.jira.plugin.customfield;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.plugin.ModuleDescriptor;

public interface CustomFieldTypeModuleDescriptor extends ModuleDescriptor<CustomFieldType> {
}
