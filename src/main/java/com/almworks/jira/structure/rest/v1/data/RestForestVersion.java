/*
 * Describes one version of a structure's forest. It records the structure and version number, and
 * when it was made by a user or a synchronizer. It also holds the list of changes and, optionally,
 * the full forest and item types.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.structure.commons.rest.data.RestUser;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestForestVersion {
  @XmlElement public long structure;
  @XmlElement public int version;
  @XmlElement public long timestamp;
  @XmlElement public String dateTimeFormatted;
  @XmlElement public RestUser user;
  @XmlElement public RestSynchronizer synchronizer;
  @XmlElement public List<Change> changes;
  @XmlElement public String fullForest;
  @XmlElement public Map<String, String> itemTypes;

  /**
   * One change within a version: the operation, a move direction, the forest size, the item and
   * its issue key and summary, and the parent path and preceding siblings before and after, all as
   * strings.
   */
  @XmlRootElement
  public static class Change {
    @XmlElement public String operation;
    @XmlElement public int moveDirection;
    @XmlElement public int forestSize;
    @XmlElement public String itemId;
    @XmlElement public String issueKey;
    @XmlElement public String issueSummary;
    @XmlElement public String forest;
    @XmlElement public String parentPathFrom;
    @XmlElement public String precedingSiblingsFrom;
    @XmlElement public String parentPathTo;
    @XmlElement public String precedingSiblingsTo;
  }
}
