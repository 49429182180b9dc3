/*
 * Describes an item type by its type key, display title, title for a new item and an integer
 * weight. The four-argument constructor sets all four at once.
 */
package com.almworks.jira.structure.rest.v1.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestGenericItemType {
  @XmlElement public String type;
  @XmlElement public String title;
  @XmlElement public String newItemTitle;
  @XmlElement public int weight;

  public RestGenericItemType() {}

  public RestGenericItemType(String type, String title, String newItemTitle, int weight) {
    this.type = type;
    this.title = title;
    this.newItemTitle = newItemTitle;
    this.weight = weight;
  }
}
