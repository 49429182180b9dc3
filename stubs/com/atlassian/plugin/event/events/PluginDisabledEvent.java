// Stand-in for the plug-in framework: event of a plug-in being disabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginDisabledEvent {
  private final Plugin myPlugin;

  public PluginDisabledEvent(Plugin plugin) {
    myPlugin = plugin;
  }

  public Plugin getPlugin() {
    return myPlugin;
  }
}
