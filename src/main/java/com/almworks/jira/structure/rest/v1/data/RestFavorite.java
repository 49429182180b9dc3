/*
 * Wraps a single favorite flag so it can be sent as an XML or JSON object.
 */
package com.almworks.jira.structure.rest.v1.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestFavorite {
  @XmlElement public boolean favorite;

  public RestFavorite() {
  }

  public RestFavorite(boolean favorite) {
    this.favorite = favorite;
  }
}
