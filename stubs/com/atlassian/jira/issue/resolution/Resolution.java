// Stand-in for the Jira host API: issue resolution (declaration only).
package com.atlassian.jira.issue.resolution;

import com.atlassian.jira.issue.IssueConstant;

public interface Resolution extends IssueConstant {
}
