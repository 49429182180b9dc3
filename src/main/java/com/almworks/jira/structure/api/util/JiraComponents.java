package com.almworks.jira.structure.api.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.plugin.PluginAccessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static access to host components, for code that is not given them by injection.
 */
public class JiraComponents {
  public static ApplicationProperties getApplicationProperties() {
    return ComponentAccessor.getComponent(ApplicationProperties.class);
  }

  public static PluginAccessor getPluginAccessor() {
    return ComponentAccessor.getComponent(PluginAccessor.class);
  }

  public static VersionManager getVersionManager() {
    return ComponentAccessor.getComponent(VersionManager.class);
  }

  @Nullable
  public static <T> T getOSGiComponentInstanceOfType(@NotNull Class<T> type) {
    return ComponentAccessor.getOSGiComponentInstanceOfType(type);
  }

  /**
   * Runs the callable with the thread context class loader set to the loader of the given class
   * (or of the given object's class), and restores the previous loader afterwards.
   */
  public static <T, E extends Exception> T withThreadContextClassLoaderOf(@NotNull Object classOrObject, @NotNull CallableE<T, E> callable) throws E {
    Class<?> c = classOrObject instanceof Class ? (Class<?>) classOrObject : classOrObject.getClass();
    Thread thread = Thread.currentThread();
    ClassLoader saved = thread.getContextClassLoader();
    ClassLoader loader = c.getClassLoader();
    thread.setContextClassLoader(loader != null ? loader : saved);
    try {
      return callable.call();
    } finally {
      thread.setContextClassLoader(saved);
    }
  }
}
