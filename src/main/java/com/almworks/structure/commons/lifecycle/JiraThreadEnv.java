package com.almworks.structure.commons.lifecycle;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up the host's per-thread state for a task of the app's own thread; {@link #clear()} tears it
 * down when the task ends.
 */
public class JiraThreadEnv {
  private static final Logger logger = LoggerFactory.getLogger(JiraThreadEnv.class);

  private final JiraThreadLocalUtil myUtil;

  public JiraThreadEnv() {
    myUtil = ComponentAccessor.getComponent(JiraThreadLocalUtil.class);
    myUtil.preCall();
  }

  public void clear() {
    myUtil.postCall(logger);
  }
}
