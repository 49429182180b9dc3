// Stand-in for the Jira host API: state of a bulk edit (declaration only).
package com.atlassian.jira.web.bean;

public interface BulkEditBean {
}
