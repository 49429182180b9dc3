/*
 * Upgrade task for build 1 that does no upgrade work. When the JVM system property
 * structure.upgrade.reset is "true", its constructor removes the stored build key from global
 * plugin settings. doUpgrade is overridden to return null at once, so the base class's logging and
 * sudo call never run for this task.
 */
package com.almworks.jira.structure.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Collection;

public class Upgrade001Prepare extends StructureUpgradeTask {
  private final PluginSettingsFactory mySettingsFactory;

  public Upgrade001Prepare(PluginSettingsFactory settingsFactory) {
    mySettingsFactory = settingsFactory;
    // Boolean.getBoolean is true only if the system property exists and equals "true", ignoring
    // case.
    boolean reset = Boolean.getBoolean("structure.upgrade.reset");
    if (reset) {
      resetBuildNumber();
    }
  }

  private void resetBuildNumber() {
    PluginSettings settings = mySettingsFactory.createGlobalSettings();
    settings.remove("com.almworks.jira.structure:build");
  }

  @Override
  protected void upgrade() throws Exception {
    // do nothing
  }

  public String getShortDescription() {
    return "upgrade prepare";
  }

  @Override
  public Collection<Message> doUpgrade() throws Exception {
    return null;
  }
}
