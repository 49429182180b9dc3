/*
 * Result of an item update. It carries a success flag and the count of successful actions, form
 * and field errors, the resulting items and forest updates, item types and extension data.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.rest.RestForestUpdate;
import com.almworks.structure.commons.rest.RestItemsUpdate;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUpdateItemResponse {
  @XmlElement public boolean success;
  @XmlElement public int successfulActions;
  @XmlElement public List<String> formErrors;
  @XmlElement public Map<String, String> fieldErrors;
  @XmlElement public RestItemsUpdate itemsUpdate;
  /**
   * A raw Map, so neither its keys nor its values are typed.
   */
  @XmlElement public Map itemTypes;
  @XmlElement public Map<String, Object> extensionData;
  @XmlElement public List<RestForestUpdate> forestUpdates;
}
