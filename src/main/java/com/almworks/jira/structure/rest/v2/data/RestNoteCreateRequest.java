/*
 * JAXB request body with the name for a new note and the id of the structure it goes to.
 */
package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestNoteCreateRequest {

    @XmlElement
    public String name;

    @XmlElement
    public long structureId;
}
