package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A dark feature and the value in effect; stored tells whether it comes from the stored settings
 * (else from the JVM's system properties).
 */
@XmlRootElement
public class RestDarkFeatureResponse {
  @XmlElement public String key;
  @XmlElement public String value;
  @XmlElement public boolean stored;

  public RestDarkFeatureResponse() {
  }

  public RestDarkFeatureResponse(String key, String value, boolean stored) {
    this.key = key;
    this.value = value;
    this.stored = stored;
  }
}
