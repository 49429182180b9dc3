// Stand-in for the Jira host API: base of the built-in custom field types that hold one value.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

// Unlike plug-in types, the built-in types read their values from the issue and need none of the
// editing contract of AbstractCustomFieldType.
public abstract class AbstractSingleFieldType<T> implements CustomFieldType<T, T> {
}
