package com.almworks.jira.structure.lifecycle;

import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.plugin.PluginAccessor;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops the plug-in's components when the plug-in cannot work.
 */
public class StructureLifecycle {
  private static final Logger logger = LoggerFactory.getLogger(StructureLifecycle.class);

  private final PluginAccessor myPluginAccessor;

  public StructureLifecycle(PluginAccessor pluginAccessor) {
    myPluginAccessor = pluginAccessor;
  }

  /**
   * Logs the reason and stops every component of the plug-in that has a life cycle.
   */
  public void shutdown(@NotNull String reason) {
    logger.error(reason);
    for (LifecycleAwareComponent component : myPluginAccessor.getEnabledModulesByClass(LifecycleAwareComponent.class)) {
      component.stop();
    }
  }
}
