/*
 * Gives the shared dependency watcher its list of watched plugins for this app. The list maps each
 * plugin key to a required package spec made of a package name and a version, separated by a
 * colon.
 */
package com.almworks.jira.structure.lifecycle;

import com.almworks.structure.commons.lifecycle.DependencyWatcher;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches the Atlassian plugins that Structure depends on, together with the required package versions.
 */
public class StructureDependencyWatcher extends DependencyWatcher {

  public StructureDependencyWatcher(PluginAccessor pluginAccessor, PluginEventManager eventManager,
    ApplicationProperties applicationProperties)
  {
    super(pluginAccessor, eventManager, applicationProperties, "com.almworks.jira.structure");
  }

  @Override
  protected Map<String, String> getWatchedPlugins() {
    HashMap<String, String> watchedPlugins = new HashMap<String, String>();
    watchedPlugins.put("com.pyxis.greenhopper.jira", "com.atlassian.greenhopper.api.rank:8.20.0");
    watchedPlugins.put("com.atlassian.servicedesk", "com.atlassian.servicedesk.api:4.20.0");
    // A new unmodifiable map is built on each call, so callers cannot change the watched set.
    return Collections.unmodifiableMap(watchedPlugins);
  }
}
