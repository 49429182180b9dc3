// Stand-in for the Jira host API: version manager (declaration only).
package com.atlassian.jira.project.version;

import java.util.List;

public interface VersionManager {
  Version getVersion(Long id);

  /** The versions of a project, by sequence. */
  List<Version> getVersions(Long projectId);
}
