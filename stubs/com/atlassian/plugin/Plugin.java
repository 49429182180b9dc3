// Stand-in for the plug-in framework: an installed plug-in (declaration only).
package com.atlassian.plugin;

public interface Plugin {
  String getKey();

  String getName();

  PluginInformation getPluginInformation();

  PluginState getPluginState();

  ClassLoader getClassLoader();
}
