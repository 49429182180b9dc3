/*
 * JAXB pair of a generator id and its text description; the no-argument constructor lets JAXB
 * create instances when reading.
 */
package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestGeneratorDescription {
  @XmlElement
  public String description;
  @XmlElement
  public long id;

  public RestGeneratorDescription() {}

  public RestGeneratorDescription(String description, long id) {
    this.description = description;
    this.id = id;
  }
}
