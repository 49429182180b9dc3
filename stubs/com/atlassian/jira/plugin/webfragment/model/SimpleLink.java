// Stand-in for the Jira host API: web link (declaration only).
package com.atlassian.jira.plugin.webfragment.model;

public interface SimpleLink {
}
