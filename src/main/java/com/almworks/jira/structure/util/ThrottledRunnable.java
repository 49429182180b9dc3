/*
 * Runnable whose execution can be switched off and back on.
 */
package com.almworks.jira.structure.util;

public interface ThrottledRunnable extends Runnable {
  void setEnabled(boolean enabled);

  boolean isEnabled();
}
