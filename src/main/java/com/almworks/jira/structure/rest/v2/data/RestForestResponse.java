/*
 * JAXB body returning a forest for a spec: its formula, a map of item types and the version of the
 * returned data.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({"WeakerAccess", "unused"})
@XmlRootElement
public class RestForestResponse {
  @XmlElement
  public RestForestSpec spec;
  @XmlElement
  public String formula;
  // Raw Map, so its key and value types are whatever the code filling it puts in.
  @XmlElement
  public Map itemTypes;
  @XmlElement
  public RestVersion version;
}
