package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.rest.RestVersion;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import java.util.List;

/**
 * Items changed since the version the client has; a full update means every item may have changed.
 */
@XmlRootElement
public class RestItemsUpdate {
  @XmlElement public RestVersion version;
  @XmlElement public boolean full;
  @XmlElement public List<String> items;
}
