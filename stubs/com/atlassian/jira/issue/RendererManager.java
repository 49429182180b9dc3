// Stand-in for the Jira host API: renderer manager (declaration only).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

public interface RendererManager {
  JiraRendererPlugin getRendererForType(String rendererType);

  String getRenderedContent(String rendererType, String value, IssueRenderContext context);
}
