// Stand-in for the Jira host API: Velocity rendering (declaration only).
package com.atlassian.jira.template;

import java.util.Map;

public interface VelocityTemplatingEngine {
  RenderRequest render(TemplateSource source);

  interface RenderRequest {
    RenderRequest applying(Map<String, Object> parameters);

    String asHtml();

    String asPlainText();
  }
}
