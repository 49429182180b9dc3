package com.almworks.jira.structure.api.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import java.util.List;
import java.util.Map;

/**
 * REST answer to {@link RestValueRequest}: per forest, the values of each attribute for each row,
 * in the order of {@code rows}.
 */
@XmlRootElement
public class RestValueResponse {
  @XmlElement public List<ForestRowValueResponse> responses;
  @XmlElement public Map itemTypes;
  @XmlElement public RestVersion itemsVersion;

  public static class ForestRowValueResponse {
    @XmlElement public RestForestSpec forestSpec;
    @XmlElement public RestVersion forestVersion;
    @XmlElement public List<Long> rows;
    @XmlElement public List<AttributeResponseData> data;
    /** Rows that are missing or that the user may not see; they have no values. */
    @XmlElement public List<Long> inaccessibleRows;
  }

  public static class AttributeResponseData {
    @XmlElement public RestAttributeSpec attribute;
    @XmlElement public List<Object> values;
    @XmlElement public List<Object> trails;
  }
}
