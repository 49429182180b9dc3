/*
 * JSON form of a structure: its ID, name and description.
 */
package com.almworks.structure.commons.rest.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestStructure {
  @XmlElement public Long id;
  @XmlElement public String name;
  @XmlElement public String description;
}
