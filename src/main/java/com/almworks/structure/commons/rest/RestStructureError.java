/*
 * Carries a StructureException to the client as JSON: the error's numeric code and name, both
 * messages, and the item and row it concerns.
 */
package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestStructureError {
  @XmlElement public int code;
  @XmlElement public String error;
  @XmlElement public String message;
  @XmlElement public String localizedMessage;
  @XmlElement public String itemId;
  @XmlElement public Long rowId;

  public static RestStructureError structureException(StructureException e) {
    RestStructureError r = new RestStructureError();
    r.code = e.getError().getCode();
    r.error = String.valueOf(e.getError());
    r.message = e.getMessage();
    r.localizedMessage = e.getLocalizedMessage();
    ItemIdentity item = e.getItem();
    r.itemId = item == null ? null : item.toString();
    // A row of 0 means no row and becomes null, as does the ID of a missing item.
    r.rowId = e.getRow() == 0 ? null : e.getRow();
    return r;
  }
}
