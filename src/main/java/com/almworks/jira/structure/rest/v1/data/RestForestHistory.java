/*
 * Collects forest versions together with a map of item types.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestForestHistory {
  @XmlElement public List<RestForestVersion> versions;
  @XmlElement public Map<String, String> itemTypes;

  /**
   * Creates the list on the first add, so versions stays null, not empty, when no version was
   * added.
   */
  public void addVersion(RestForestVersion version) {
    if (versions == null)
      versions = new ArrayList<RestForestVersion>();
    versions.add(version);
  }
}
