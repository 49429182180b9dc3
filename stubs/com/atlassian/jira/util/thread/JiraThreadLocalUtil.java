// Stand-in for the Jira host API: sets up and tears down the host's per-thread state around work on a plug-in thread (declaration only).
package com.atlassian.jira.util.thread;

import org.slf4j.Logger;

public interface JiraThreadLocalUtil {
  void preCall();

  /** Problems found while cleaning up are logged to the logger. */
  void postCall(Logger logger);
}
