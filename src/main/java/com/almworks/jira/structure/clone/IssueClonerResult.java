/*
 * Collects the outcome of a clone run: a success flag, the messages raised, and a map from each
 * original issue id to its clone's id. The mutators are package-private, and the public getters
 * for messages and ids return copies, so callers cannot change the stored state.
 */
package com.almworks.jira.structure.clone;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class IssueClonerResult {
  /**
   * Stays false until setSuccess is called.
   */
  private boolean mySuccess;
  private final List<IssueClonerMessage> myMessages = Lists.newArrayList();
  private final Map<Long, Long> myNewIssueIds = Maps.newHashMap();

  void setSuccess(boolean success) {
    mySuccess = success;
  }

  public boolean isSuccess() {
    return mySuccess;
  }

  void clearMessages() {
    myMessages.clear();
  }

  void addMessage(IssueClonerMessage message) {
    myMessages.add(message);
  }

  @NotNull
  public List<IssueClonerMessage> getMessages() {
    return Lists.newArrayList(myMessages);
  }

  void addNewIssueId(long oldId, long newId) {
    // Recording the same original id twice keeps only the later clone id.
    myNewIssueIds.put(oldId, newId);
  }

  @NotNull
  public Map<Long, Long> getNewIssueIds() {
    return Maps.newHashMap(myNewIssueIds);
  }

  /**
   * Returns null when no clone was recorded for that id or when originalId is null.
   */
  public Long getNewIssueId(Long originalId) {
    return myNewIssueIds.get(originalId);
  }
}
