// Stand-in for the Jira host API: template source factory.
package com.atlassian.jira.template;

public final class TemplateSources {
  private TemplateSources() {
  }

  public static TemplateSource.File file(String path) {
    return new TemplateSource.File(path);
  }
}
