package com.almworks.structure.commons.lifecycle;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;

/**
 * Watches the host plug-ins whose APIs the app uses when they are present. The app binds to such an
 * API when it is enabled, so a watched plug-in that comes or goes later is reported with the
 * advice to re-enable the app.
 */
public abstract class DependencyWatcher extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(DependencyWatcher.class);

  private final PluginAccessor myPluginAccessor;
  private final PluginEventManager myEventManager;
  private final String myPluginKey;

  protected DependencyWatcher(PluginAccessor pluginAccessor, PluginEventManager eventManager,
    ApplicationProperties applicationProperties, String pluginKey)
  {
    myPluginAccessor = pluginAccessor;
    myEventManager = eventManager;
    myPluginKey = pluginKey;
  }

  /**
   * @return plug-in keys mapped to "package:version" of the API that the app needs from them
   */
  protected abstract Map<String, String> getWatchedPlugins();

  @Override
  protected void startComponent() {
    getWatchedPlugins().forEach((key, api) ->
      logger.info("{}: {} ({}) is {}", myPluginKey, key, api, myPluginAccessor.isPluginEnabled(key) ? "enabled" : "not enabled"));
    myEventManager.register(this);
  }

  @Override
  protected void stopComponent() {
    myEventManager.unregister(this);
  }

  @PluginEventListener
  public void onPluginEnabled(PluginEnabledEvent event) {
    changed(event.getPlugin().getKey(), "enabled");
  }

  @PluginEventListener
  public void onPluginDisabled(PluginDisabledEvent event) {
    changed(event.getPlugin().getKey(), "disabled");
  }

  private void changed(String key, String what) {
    String api = getWatchedPlugins().get(key);
    if (api != null) {
      logger.warn("{} was {}; re-enable {} to update its use of {}", key, what, myPluginKey, api);
    }
  }
}
