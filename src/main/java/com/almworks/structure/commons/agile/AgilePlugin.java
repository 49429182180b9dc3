package com.almworks.structure.commons.agile;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Method;

/**
 * Reaches the services of the agile app (Jira Software), which may be absent: its classes are
 * loaded from the app when it is enabled and called by reflection.
 */
class AgilePlugin {
  static final String PLUGIN_KEY = "com.pyxis.greenhopper.jira";

  private final PluginAccessor myPluginAccessor;

  AgilePlugin(PluginAccessor pluginAccessor) {
    myPluginAccessor = pluginAccessor;
  }

  /**
   * @return the app's service of this class, or null if the app or the service isn't there
   */
  @Nullable
  Object getService(String className) {
    Plugin plugin = myPluginAccessor.getEnabledPlugin(PLUGIN_KEY);
    if (plugin == null) return null;
    try {
      return ComponentAccessor.getOSGiComponentInstanceOfType(plugin.getClassLoader().loadClass(className));
    } catch (ClassNotFoundException | LinkageError e) {
      return null;
    }
  }

  /**
   * Calls the public method of this name and number of parameters.
   */
  @Nullable
  static Object call(Object target, String name, Object... args) throws Exception {
    for (Method method : target.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        return method.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(target.getClass().getName() + "." + name);
  }

  /**
   * @return the value of a service outcome, or null if it isn't valid
   */
  @Nullable
  static Object value(@Nullable Object outcome) throws Exception {
    return outcome == null || !Boolean.TRUE.equals(call(outcome, "isValid")) ? null : call(outcome, "getValue");
  }
}
