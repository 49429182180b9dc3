/*
 * JAXB request body carrying only the new name for an existing note.
 */
package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestNoteEditRequest {

    @XmlElement
    public String name;
}
