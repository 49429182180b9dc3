/*
 * Extends the issue constant bean with the color name of the status's category.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.util.La;
import com.atlassian.jira.issue.status.Status;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueStatus extends RestIssueConstant {
  /**
   * Keeps the same null-to-null rule as FROM_CONSTANT, but builds a status bean so the color is
   * filled in.
   */
  public static final La<Status, RestIssueStatus> FROM_STATUS = new La<Status, RestIssueStatus>() {
    @Override
    public RestIssueStatus la(Status argument) {
      return argument == null ? null : new RestIssueStatus(argument);
    }
  };
  @XmlElement public String color;

  public RestIssueStatus() {
  }
  
  public RestIssueStatus(Status status) {
    super(status);
    // The color comes from the status category, so the status must have one when this runs.
    this.color = status.getStatusCategory().getColorName();
  }
}
