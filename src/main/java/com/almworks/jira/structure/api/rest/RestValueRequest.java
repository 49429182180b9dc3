package com.almworks.jira.structure.api.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import java.util.List;

/**
 * REST request for attribute values of rows of one or more forests.
 */
@XmlRootElement
public class RestValueRequest {
  @XmlElement public List<ForestRowValueRequest> requests;

  public static class ForestRowValueRequest {
    @XmlElement public RestForestSpec forestSpec;
    @XmlElement public List<Long> rows;
    @XmlElement public List<RestAttributeSpec> attributes;
  }
}
