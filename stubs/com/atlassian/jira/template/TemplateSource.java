// Stand-in for the Jira host API: where a template is read from (declaration only).
package com.atlassian.jira.template;

public interface TemplateSource {
  /** A template file on the class path. */
  final class File implements TemplateSource {
    private final String myPath;

    public File(String path) {
      myPath = path;
    }

    public String getPath() {
      return myPath;
    }

    @Override
    public String toString() {
      return myPath;
    }
  }
}
