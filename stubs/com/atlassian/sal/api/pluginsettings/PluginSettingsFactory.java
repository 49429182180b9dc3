// Stand-in for the shared application layer (SAL): gives plug-in settings stores (declaration only).
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
  PluginSettings createGlobalSettings();
}
