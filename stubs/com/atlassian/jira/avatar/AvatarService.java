// Stand-in for the Jira host API: avatar URLs (declaration only).
package com.atlassian.jira.avatar;

import com.atlassian.jira.project.Project;

import java.net.URI;

public interface AvatarService {
  URI getProjectAvatarURL(Project project, Avatar.Size size);
}
