/*
 * Carries field data for an issue being created or edited. It holds the issue, project and type
 * ids, a map of named field entries (each with a name, create and edit HTML, and an error), an
 * overall error, and the list of structured projects.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueFields {
  @XmlElement public Long issue;
  @XmlElement public Boolean forCreate;
  @XmlElement public Long project;
  @XmlElement public String issueType;
  @XmlElement public Map<String,FieldData> fields;
  @XmlElement public String error;
  @XmlElement public boolean canChangeOriginalEstimate;
  @XmlElement public List<Long> structuredProjects;

  public static class FieldData {
    @XmlElement public String name;
    @XmlElement public String createHtml;
    @XmlElement public String editHtml;
    @XmlElement public String error;
  }
}
