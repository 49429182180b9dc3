package com.almworks.jira.structure.rest2g.data;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

/**
 * Base of requests that may carry data for extensions, by extension key; the answer gives theirs
 * back the same way.
 */
public abstract class RestExtensibleRequest {
  @XmlElement public Map<String, Object> extensionRequests;
}
