// Stand-in for the Jira host API: marker of date fields (declaration only).
package com.atlassian.jira.issue.fields;

public interface DateField {
}
