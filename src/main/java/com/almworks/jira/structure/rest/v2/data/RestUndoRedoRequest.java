/*
 * Request body for undo or redo. It holds the ids of the effects to act on plus forest and items
 * poll requests, on top of the inherited extensible request fields.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.rest2g.data.RestExtensibleRequest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUndoRedoRequest extends RestExtensibleRequest {
  @XmlElement public RestForestPollRequest forest;
  @XmlElement public RestItemsPollRequest items;
  @XmlElement public List<Long> effectIds;
}
