/*
 * JAXB poll request that extends RestExtensibleRequest and bundles forest polls, the items poll
 * and subscription updates, so one call can refresh all of them.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.rest2g.data.RestExtensibleRequest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement
public class RestPollRequest extends RestExtensibleRequest {
  @XmlElement
  public List<RestForestPollRequest> forests;
  @XmlElement
  public RestItemsPollRequest items;
  @XmlElement
  public List<RestSubscriptionUpdateRequest> subscriptions;
}
