// Stand-in for the Jira host API: web links of a web section (declaration only).
package com.atlassian.jira.plugin.webfragment;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface SimpleLinkManager {
  List<SimpleLink> getLinksForSection(String section, ApplicationUser user, JiraHelper helper);
}
