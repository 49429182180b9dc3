/*
 * Undo or redo result: every field of an update response plus the resulting items update.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.rest.RestItemsUpdate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUndoRedoResponse extends RestUpdateResponse {
  @XmlElement public RestItemsUpdate itemsUpdate;
}
