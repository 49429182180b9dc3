/*
 * JAXB body for the items part of a poll, carrying only the items version the client holds.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestVersion;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement
public class RestItemsPollRequest {
  @XmlElement
  public RestVersion version;
}
