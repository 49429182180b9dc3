// Stand-in for the plug-in framework: the life-cycle state of a plug-in.
package com.atlassian.plugin;

public enum PluginState {
  ENABLED,
  DISABLED
}
