/*
 * Turns a Jira priority into a REST object. It asks Jira's PriorityJsonBean for its short form,
 * then copies the four string fields out of it.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.PriorityJsonBean;
import com.atlassian.jira.issue.priority.Priority;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestPriority {
  @XmlElement public String self;
  @XmlElement public String iconUrl;
  @XmlElement public String name;
  @XmlElement public String id;

  public RestPriority(Priority priority, JiraBaseUrls jiraBaseUrls) {
    // shortBean receives jiraBaseUrls along with the priority. The constructor keeps no reference
    // to either argument after copying.
    PriorityJsonBean fromJiraBean = PriorityJsonBean.shortBean(priority, jiraBaseUrls);
    this.self = fromJiraBean.getSelf();
    this.iconUrl = fromJiraBean.getIconUrl();
    this.name = fromJiraBean.getName();
    this.id = fromJiraBean.getId();
  }
}
