// Stand-in for the Jira host API: reads a custom field's search value from the search parameters.
package com.atlassian.jira.issue.customfields;

// The stand-in host has no search forms, so there are no parameters to read.
public class DefaultCustomFieldValueProvider {
}
