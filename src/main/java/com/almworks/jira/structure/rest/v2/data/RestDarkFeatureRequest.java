package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sets a dark feature; a null value removes the setting.
 */
@XmlRootElement
public class RestDarkFeatureRequest {
  @XmlElement public String key;
  @XmlElement public String value;
}
