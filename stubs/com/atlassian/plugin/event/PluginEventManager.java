// Stand-in for the plug-in framework: the bus of plug-in life-cycle events (declaration only).
package com.atlassian.plugin.event;

public interface PluginEventManager {
  void register(Object listener);

  void unregister(Object listener);
}
