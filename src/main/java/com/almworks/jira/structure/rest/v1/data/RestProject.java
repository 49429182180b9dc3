/*
 * Converts a Jira project into a bound bean. Seq groups projects together with project roles in
 * one response.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.atlassian.jira.project.Project;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestProject {
  @XmlElement public String key;
  @XmlElement public Long id;
  @XmlElement public String name;
  @XmlElement public String description;
  @XmlElement public String iconUrl;
  @XmlElement public List<Long> userRoles;

  /**
   * Returns null for null. It fills key, id, name and description only, so iconUrl and userRoles
   * stay null here.
   */
  public static RestProject fromProject(Project project) {
    if (project == null)
      return null;
    final RestProject r = new RestProject();
    r.key = project.getKey();
    r.id = project.getId();
    r.name = project.getName();
    r.description = project.getDescription();
    return r;
  }

  @XmlRootElement
  public static class Seq {
    @XmlElement public List<RestProject> projects;
    @XmlElement public List<RestProjectRole> roles;
  }
}
