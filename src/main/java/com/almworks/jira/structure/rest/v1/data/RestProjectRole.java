/*
 * Converts Jira project roles into bound beans holding an id, name and description, either singly
 * or as a list through Seq.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.atlassian.jira.security.roles.ProjectRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestProjectRole {
  @XmlElement public Long id;
  @XmlElement public String name;
  @XmlElement public String description;

  /**
   * Null in, null out.
   */
  public static RestProjectRole fromRole(ProjectRole role) {
    if (role == null)
      return null;
    final RestProjectRole r = new RestProjectRole();
    r.id = role.getId();
    r.name = role.getName();
    r.description = role.getDescription();
    return r;
  }

  @XmlRootElement
  public static class Seq {
    @XmlElement public List<RestProjectRole> roles;

    /**
     * A null collection leaves roles null. The list is sized to the input and each role maps to
     * one entry in order, so a null role becomes a null entry rather than being skipped.
     */
    public static Seq fromRoles(Collection<ProjectRole> roles) {
      final Seq r = new Seq();
      if (roles != null) {
        r.roles = new ArrayList<RestProjectRole>(roles.size());
        for (ProjectRole role : roles)
          r.roles.add(fromRole(role));
      }
      return r;
    }
  }
}
