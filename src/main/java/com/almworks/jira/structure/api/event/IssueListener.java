package com.almworks.jira.structure.api.event;

import org.jetbrains.annotations.NotNull;

/**
 * Gets told about changes in the host.
 */
public interface IssueListener {
  void onIssueChanged(@NotNull JiraChangeEvent event);
}
