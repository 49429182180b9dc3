/*
 * Pairs a query string with its search groups.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestSearchResult {
  @XmlElement public String query;
  /**
   * Always starts as a mutable list, so each constructor appends to it.
   */
  @XmlElement public List<RestSearchGroup> groups = new ArrayList<RestSearchGroup>();

  public RestSearchResult() {
  }

  public RestSearchResult(String query, RestSearchGroup... groups) {
    this.query = query;
	// Given no groups, the varargs form leaves the list empty; for example, new
	// RestSearchResult("q") has zero groups.
	this.groups.addAll(Arrays.asList(groups));
  }

  public RestSearchResult(String query, List<RestSearchGroup> groups) {
    this.query = query;
    this.groups.addAll(groups);
  }

}
