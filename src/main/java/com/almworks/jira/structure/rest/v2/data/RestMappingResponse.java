/*
 * JAXB response carrying the rows, one MappingResponse per forest spec listing the rows mapped in
 * that forest, and the items version in effect for the mapping.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({"WeakerAccess", "unused"})
@XmlRootElement
public class RestMappingResponse {
  @XmlElement
  public List<Long> rows;
  @XmlElement
  public List<MappingResponse> mappings;
  @XmlElement
  public RestVersion itemsVersion;

  @XmlRootElement
  public static class MappingResponse {
    @XmlElement
    public RestForestSpec forestSpec;
    @XmlElement
    public List<Long> mappedRows;
  }
}
