/*
 * A labeled group of search items with a footer.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestSearchGroup {
  @XmlElement public String label;
  @XmlElement public String footer;
  /**
   * Starts as an empty list, so callers can add items right after either constructor without a
   * null check.
   */
  @XmlElement public List<RestSearchItem> items = new ArrayList<RestSearchItem>();

  public RestSearchGroup(String label, String footer) {
    this.label = label;
    this.footer = footer;
  }

  public RestSearchGroup() {
  }
}
