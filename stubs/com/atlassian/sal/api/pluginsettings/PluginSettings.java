// Stand-in for the shared application layer (SAL): a store of plug-in settings (declaration only).
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
  /** Removes the setting; returns its old value. */
  Object remove(String key);
}
