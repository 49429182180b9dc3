// Stand-in for the plug-in framework: creates module instances from their class names (declaration only).
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginParseException;

public interface ModuleFactory {
  <T> T createModule(String className, ModuleDescriptor<T> descriptor) throws PluginParseException;
}
