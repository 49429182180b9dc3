/*
 * Carries structures for REST along with id lists of the recent and favorite structures, the
 * default ones, and those containing an anchor issue. It also carries the maximum item count and
 * the total counts of favorites and of anchor-containing structures.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.rest.data.RestStructure;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestStructureList {
  @XmlElement public List<Long> recent;
  @XmlElement public List<Long> favorites;
  @XmlElement public List<Long> defaults;
  @XmlElement public List<Long> containingAnchor;
  @XmlElement public List<RestStructure> structures;
  @XmlElement public Integer maxItems;
  @XmlElement public Integer totalFavorites;
  @XmlElement public Integer totalContainingAnchor;
  @XmlElement public Long anchorIssue;

  /**
   * Prints every field by name, including the full structures list.
   */
  @Override
  public String toString() {
    return "RestStructureList{" +
      "recent=" + recent +
      ", favorites=" + favorites +
      ", defaults=" + defaults +
      ", containingAnchor=" + containingAnchor +
      ", structures=" + structures +
      ", maxItems=" + maxItems +
      ", totalFavorites=" + totalFavorites +
      ", totalContainingAnchor=" + totalContainingAnchor +
      ", anchorIssue=" + anchorIssue +
      '}';
  }
}
