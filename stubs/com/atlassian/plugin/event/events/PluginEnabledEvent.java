// Stand-in for the plug-in framework: event of a plug-in being enabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEnabledEvent {
  private final Plugin myPlugin;

  public PluginEnabledEvent(Plugin plugin) {
    myPlugin = plugin;
  }

  public Plugin getPlugin() {
    return myPlugin;
  }
}
