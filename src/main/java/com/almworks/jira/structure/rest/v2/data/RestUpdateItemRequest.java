/*
 * Request to update one item, identified by its spec, along with items and forest poll requests,
 * on top of the inherited extensible request fields.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.rest2g.data.RestExtensibleRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUpdateItemRequest extends RestExtensibleRequest {
  @XmlElement public RestItemsPollRequest items;
  @XmlElement public RestItemSpec item;
  @XmlElement public RestForestPollRequest forest;
}
