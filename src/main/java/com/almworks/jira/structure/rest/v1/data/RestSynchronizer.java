/*
 * Identifies a synchronizer by a numeric id with a text description.
 */
package com.almworks.jira.structure.rest.v1.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestSynchronizer {
  @XmlElement public long id;
  @XmlElement public String description;
}
