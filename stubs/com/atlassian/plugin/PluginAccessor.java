// Stand-in for the plug-in framework: look-up of installed plug-ins and their modules (declaration only).
package com.atlassian.plugin;

import java.util.List;

public interface PluginAccessor {
  Plugin getPlugin(String key);

  Plugin getEnabledPlugin(String key);

  boolean isPluginEnabled(String key);

  ModuleDescriptor<?> getPluginModule(String completeKey);

  <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass);

  <M> List<M> getEnabledModulesByClass(Class<M> moduleClass);
}
