/*
 * JAXB poll response that mirrors RestPollRequest: forest updates, the items update and
 * subscription updates, plus item types as a raw map, extension data keyed by name and the list of
 * background processes.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.rest.RestForestUpdate;
import com.almworks.structure.commons.rest.RestItemsUpdate;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestPollResponse {
  @XmlElement
  public List<RestForestUpdate> forestUpdates;
  @XmlElement
  public RestItemsUpdate itemsUpdate;
  /**
   * Raw Map like RestForestResponse.itemTypes; its key and value types are set by the code that
   * fills it.
   */
  @XmlElement
  public Map itemTypes;
  @XmlElement
  public Map<String, Object> extensionData;
  @XmlElement
  public List<RestSubscriptionUpdate> subscriptionUpdates;
  @XmlElement
  public List<RestBackgroundProcess> backgroundProcesses;
}
