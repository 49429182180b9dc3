/*
 * Gives read access to the cloner messages and records errors together with an optional cause.
 */
package com.almworks.jira.structure.copy;

import com.almworks.jira.structure.clone.IssueClonerMessage;

import java.util.List;

public interface ErrorMessageHandler {
  List<IssueClonerMessage> getMessages();

  void addErrorMessage(String message, Throwable exception);
}
