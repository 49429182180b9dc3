/*
 * Carries field data for an item being created or edited, identified by id, item id and type. It
 * holds a map of named field entries, each with its own create and edit HTML and error, plus an
 * overall error.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestItemFields {
  @XmlElement public Long id;
  @XmlElement public String itemId;
  @XmlElement public String itemType;
  @XmlElement public Boolean forCreate;
  @XmlElement public Map<String,FieldData> fields;
  @XmlElement public String error;

  public static class FieldData {
    @XmlElement public String id;
    @XmlElement public String name;
    @XmlElement public String createHtml;
    @XmlElement public String editHtml;
    @XmlElement public String error;
  }
}
