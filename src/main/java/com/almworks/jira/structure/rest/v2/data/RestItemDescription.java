/*
 * JAXB triple of item id, description and url, set only through the constructor; the class has no
 * no-argument constructor.
 */
package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestItemDescription {
  @XmlElement
  public String itemId;
  @XmlElement
  public String description;
  @XmlElement
  public String url;

  public RestItemDescription(String itemId, String description, String url) {
    this.itemId = itemId;
    this.description = description;
    this.url = url;
  }
}
