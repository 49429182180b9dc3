// Stand-in for the Crowd user-directory API: the configured user directories (declaration only).
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdDirectoryService {
  List<Directory> findAllDirectories();
}
