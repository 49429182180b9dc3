// Stand-in for the shared application layer (SAL): an upgrade task that the host runs once per build number (declaration only).
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

public interface PluginUpgradeTask {
  int getBuildNumber();

  String getShortDescription();

  /** Returns the errors, or null or empty on success. */
  Collection<Message> doUpgrade() throws Exception;

  String getPluginKey();
}
