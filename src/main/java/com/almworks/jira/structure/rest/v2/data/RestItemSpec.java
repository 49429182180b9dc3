/*
 * JAXB description of an item: its id, its type and a free-form map of named values.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({"WeakerAccess", "unused"})
@XmlRootElement
public class RestItemSpec {
  @XmlElement
  public String itemId;
  @XmlElement
  public String type;
  @XmlElement
  public Map<String, Object> values;
}
