// Stand-in for the Jira host API: base URLs of the instance (declaration only).
package com.atlassian.jira.issue.fields.rest.json.beans;

public interface JiraBaseUrls {
  // e.g. http://host/jira
  String baseUrl();

  // e.g. http://host/jira/rest/api/2/
  String restApi2BaseUrl();
}
