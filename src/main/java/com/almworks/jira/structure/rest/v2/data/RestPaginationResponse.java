/*
 * Generic JAXB page of results: the items plus a Pagination record giving the start index, the
 * page size limit, the total count and an error count.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@SuppressWarnings("unused")
public class RestPaginationResponse<T> {
  @XmlElement
  public List<T> items;
  @XmlElement
  public Pagination pagination;

  public static class Pagination {
    @XmlElement
    public int startAt;
    @XmlElement
    public int maxResults;
    @XmlElement
    public int total;
    @XmlElement
    public int errors;
  }
}
