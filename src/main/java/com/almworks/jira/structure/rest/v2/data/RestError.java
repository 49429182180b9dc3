/*
 * JAXB error record for one row, built from a StructureException by copying its row and localized
 * message.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.error.StructureException;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({"WeakerAccess", "unused"})
@XmlRootElement
public class RestError {
  @XmlElement public long row;
  @XmlElement public String itemDescription;
  @XmlElement public String itemUrl;
  @XmlElement public int itemCount;
  @XmlElement public String message;

  // A null exception gives null; itemDescription, itemUrl and itemCount stay at their defaults
  // (null, null, 0) for the caller to fill.
  public static RestError fromException(StructureException e) {
    if (e == null)
      return null;
    RestError error = new RestError();
    error.row = e.getRow();
    error.message = e.getLocalizedMessage();
    return error;
  }
}
