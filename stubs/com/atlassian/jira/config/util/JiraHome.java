// Stand-in for the Jira host API: the home directory and its export and log folders (declaration only).
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
  File getExportDirectory();

  File getLogDirectory();
}
