/*
 * JAXB request for one page of results: free-form string parameters, the index of the first result
 * and the maximum number of results.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestPaginationRequest {
  @XmlElement
  public Map<String, String> params;
  @XmlElement
  public int maxResults;
  @XmlElement
  public int startAt;
}
