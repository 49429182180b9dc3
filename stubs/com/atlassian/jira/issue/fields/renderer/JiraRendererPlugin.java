// Stand-in for the Jira host API: a text renderer, such as the wiki renderer (declaration only).
package com.atlassian.jira.issue.fields.renderer;

public interface JiraRendererPlugin {
  String render(String value, IssueRenderContext context);
}
