package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestVersion;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the changes of an attribute subscription since the version the client has.
 */
@XmlRootElement
public class RestSubscriptionUpdateRequest {
  @XmlElement public Long id;
  @XmlElement public RestVersion version;

  @Override
  public String toString() {
    return "RestSubscriptionUpdateRequest{id=" + id + ", version=" + version + '}';
  }
}
