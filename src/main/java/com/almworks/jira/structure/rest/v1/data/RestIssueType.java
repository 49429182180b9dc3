/*
 * Extends the issue constant bean with whether the type is a sub-task.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.util.La;
import com.atlassian.jira.issue.issuetype.IssueType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueType extends RestIssueConstant {
  /**
   * Null-safe converter: null gives null, and anything else gives a type bean with subTask set.
   */
  public static final La<IssueType, RestIssueType> FROM_TYPE = new La<IssueType, RestIssueType>() {
    @Override
    public RestIssueType la(IssueType argument) {
      return argument == null ? null : new RestIssueType(argument);
    }
  };

  @XmlElement public Boolean subTask;

  public RestIssueType() {
  }

  public RestIssueType(IssueType type) {
    super(type);
    // subTask is a Boolean, so it stays null in beans built with the no-arg constructor.
    subTask = type.isSubTask();
  }
}
