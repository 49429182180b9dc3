package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An issue field that the plug-in supports, with its name in the user's language.
 */
@XmlRootElement
public class RestSupportedIssueField {
  @XmlElement public String id;
  @XmlElement public String name;

  public RestSupportedIssueField() {
  }

  public RestSupportedIssueField(String id, String name) {
    this.id = id;
    this.name = name;
  }
}
