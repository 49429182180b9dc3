/*
 * Copies a Jira issue constant's id, translated name and description, full icon URL and sequence
 * into a bound bean. Subclasses add type-specific fields.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.util.La;
import com.atlassian.jira.issue.IssueConstant;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueConstant {
  /**
   * Null-safe converter for use with La: null input gives null, and anything else goes through the
   * constructor.
   */
  public static final La<IssueConstant, RestIssueConstant> FROM_CONSTANT = new La<IssueConstant, RestIssueConstant>() {
    @Override
    public RestIssueConstant la(IssueConstant argument) {
      return argument == null ? null : new RestIssueConstant(argument);
    }
  };
  
  @XmlElement public String id;
  @XmlElement public String name;
  @XmlElement public String description;
  @XmlElement public String iconUrl;
  @XmlElement public Long sequence;

  public RestIssueConstant() { }

  /**
   * Expects a non-null constant, since its getters are called directly.
   */
  public RestIssueConstant(IssueConstant constant) {
    this.id = constant.getId();
    this.name = constant.getNameTranslation();
    this.description = constant.getDescTranslation();
    this.iconUrl = constant.getCompleteIconUrl();
    this.sequence = constant.getSequence();
  }
}
