// Stand-in for the Jira host API: base of JQL function modules (declaration only).
package com.atlassian.jira.plugin.jql.function;

public abstract class AbstractJqlFunction implements JqlFunction {
}
