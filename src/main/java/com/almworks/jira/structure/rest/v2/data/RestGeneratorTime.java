/*
 * JAXB pair of a text description and a long time value; the empty constructor is there for JAXB
 * and the other sets both fields.
 */
package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({"WeakerAccess", "unused"})
@XmlRootElement
public class RestGeneratorTime {
  @XmlElement public String description;
  @XmlElement public long time;

  public RestGeneratorTime() {}

  public RestGeneratorTime(String description, long time) {
    this.description = description;
    this.time = time;
  }
}
