// Stand-in for the Jira host API: REST representation of a priority.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.issue.priority.Priority;

public class PriorityJsonBean {
  private final String mySelf;
  private final String myIconUrl;
  private final String myName;
  private final String myId;

  private PriorityJsonBean(String self, String iconUrl, String name, String id) {
    mySelf = self;
    myIconUrl = iconUrl;
    myName = name;
    myId = id;
  }

  public static PriorityJsonBean shortBean(Priority priority, JiraBaseUrls urls) {
    String iconUrl = priority.getIconUrl();
    // Icon URLs of the instance's own images are relative to its base URL.
    if (iconUrl != null && iconUrl.startsWith("/")) {
      iconUrl = urls.baseUrl() + iconUrl;
    }
    return new PriorityJsonBean(urls.restApi2BaseUrl() + "priority/" + priority.getId(), iconUrl, priority.getName(), priority.getId());
  }

  public String getSelf() {
    return mySelf;
  }

  public String getIconUrl() {
    return myIconUrl;
  }

  public String getName() {
    return myName;
  }

  public String getId() {
    return myId;
  }
}
