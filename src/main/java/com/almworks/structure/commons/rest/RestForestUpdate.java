package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The change of a forest since the version the client has. A full update carries the whole forest
 * as a formula of comma-separated {@code rowId:depth:item[:semantics]} entries; an update that isn't
 * full carries no formula and means the forest is unchanged.
 */
@XmlRootElement
public class RestForestUpdate {
  @XmlElement public RestForestSpec spec;
  @XmlElement public RestVersion fromVersion;
  @XmlElement public RestVersion version;
  @XmlElement public boolean full;
  @XmlElement public String formula;
  /**
   * The client should ask again: the forest sent isn't final yet.
   */
  @XmlElement public boolean needsUpdate;
  @XmlElement public RestStructureError error;
}
