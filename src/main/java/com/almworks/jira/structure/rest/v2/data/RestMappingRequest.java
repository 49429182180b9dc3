/*
 * JAXB request that pairs a list of forest specs with the list of row ids to map across them.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestMappingRequest {
  @XmlElement
  public List<RestForestSpec> forestSpecs;
  @XmlElement
  public List<Long> rows;
}
