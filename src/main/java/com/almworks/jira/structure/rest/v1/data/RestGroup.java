/*
 * Turns Jira groups into a list of names for REST output. Seq.fromGroups is the only entry point,
 * and it calls the private fromGroup for each group.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.atlassian.crowd.embedded.api.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestGroup {
  @XmlElement public String name;

  /**
   * Returns null for a null group so the caller can drop it.
   */
  private static RestGroup fromGroup(Group group) {
    if (group == null)
      return null;
    final RestGroup r = new RestGroup();
    r.name = group.getName();
    return r;
  }

  @XmlRootElement
  public static class Seq {
    @XmlElement public List<RestGroup> groups;

    /**
     * A null collection leaves groups null, while an empty one gives an empty list. Null groups in
     * the collection are skipped.
     */
    public static Seq fromGroups(Collection<Group> groups) {
      final Seq r = new Seq();
      if (groups != null) {
        r.groups = new ArrayList<RestGroup>();
        for (Group group : groups) {
          final RestGroup rg = fromGroup(group);
          if (rg != null)
            r.groups.add(rg);
        }
      }
      return r;
    }
  }
}
