package com.almworks.jira.structure.webelements;

import com.atlassian.jira.plugin.webfragment.model.SimpleLink;

import java.util.List;

/**
 * What a page with the structure widget gives its views: the issue operations for the issue menus, and texts.
 */
public interface IssueLinksInfoProvider {
  List<SimpleLink> getIssueOperations();

  String getText(String key);
}
