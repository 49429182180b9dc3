// Stand-in for the Jira host API: data type of JQL values (declaration only).
package com.atlassian.jira;

public interface JiraDataType {
}
