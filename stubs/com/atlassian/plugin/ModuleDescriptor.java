// Stand-in for the plug-in framework: a module of a plug-in, read from its XML element (declaration only).
package com.atlassian.plugin;

import com.atlassian.plugin.elements.ResourceDescriptor;
import org.dom4j.Element;

import java.util.Map;

public interface ModuleDescriptor<T> {
  void init(Plugin plugin, Element element) throws PluginParseException;

  String getCompleteKey();

  String getPluginKey();

  String getKey();

  String getName();

  String getDescription();

  Plugin getPlugin();

  T getModule();

  Map<String, String> getParams();

  ResourceDescriptor getResourceDescriptor(String type, String name);
}
