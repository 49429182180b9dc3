// Stand-in for the Jira host API: context of a project reindex task, equal per project and node.
package com.atlassian.jira.bc.project.index;

import com.atlassian.jira.config.IndexTaskContext;
import com.atlassian.jira.project.Project;

import java.util.Objects;

public class ProjectIndexTaskContext extends IndexTaskContext {
  private final Long myProjectId;
  private final String myNodeId;

  public ProjectIndexTaskContext(Project project, String nodeId) {
    myProjectId = project.getId();
    myNodeId = nodeId;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;
    ProjectIndexTaskContext that = (ProjectIndexTaskContext) o;
    return Objects.equals(myProjectId, that.myProjectId) && Objects.equals(myNodeId, that.myNodeId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myProjectId, myNodeId);
  }
}
