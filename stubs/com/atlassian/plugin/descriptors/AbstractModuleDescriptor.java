// Stand-in for the plug-in framework: base of module descriptors; reads the module's XML element and creates its module.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import org.dom4j.Element;

import java.util.*;

/**
 * init reads the key, name, description, class, params and resources from the module element.
 * getModule then builds the module once through the factory and keeps it until disabled() drops
 * it; with no class attribute it gives null. In the plug-in framework, by contrast, getModule is
 * abstract and each descriptor subclass supplies its own.
 */
public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {
  private final ModuleFactory myModuleFactory;
  private Plugin myPlugin;
  private String myKey;
  private String myName;
  private String myDescription;
  private String myModuleClassName;
  private final Map<String, String> myParams = new LinkedHashMap<>();
  private final List<ResourceDescriptor> myResources = new ArrayList<>();
  private volatile T myModule;

  public AbstractModuleDescriptor(ModuleFactory moduleFactory) {
    myModuleFactory = moduleFactory;
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    myPlugin = plugin;
    myKey = element.attributeValue("key");
    if (myKey == null) throw new PluginParseException("module without a key in " + plugin.getKey());
    myName = element.attributeValue("name");
    myDescription = element.elementTextTrim("description");
    myModuleClassName = element.attributeValue("class");
    for (Object o : element.elements("param")) {
      Element param = (Element) o;
      String value = param.attributeValue("value");
      myParams.put(param.attributeValue("name"), value != null ? value : param.getTextTrim());
    }
    for (Object o : element.elements("resource")) {
      myResources.add(new ResourceDescriptor((Element) o));
    }
  }

  /** Called by the host when the module is enabled; subclasses may override it. */
  public void enabled() {
  }

  /** Called by the host when the module is disabled: the module instance is dropped. */
  public void disabled() {
    myModule = null;
  }

  @Override
  public T getModule() {
    T module = myModule;
    if (module == null && myModuleClassName != null) {
      synchronized (this) {
        module = myModule;
        if (module == null) {
          myModule = module = myModuleFactory.createModule(myModuleClassName, this);
        }
      }
    }
    return module;
  }

  @Override
  public String getCompleteKey() {
    return getPluginKey() + ":" + myKey;
  }

  @Override
  public String getPluginKey() {
    return myPlugin.getKey();
  }

  @Override
  public String getKey() {
    return myKey;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getDescription() {
    return myDescription;
  }

  @Override
  public Plugin getPlugin() {
    return myPlugin;
  }

  @Override
  public Map<String, String> getParams() {
    return Collections.unmodifiableMap(myParams);
  }

  @Override
  public ResourceDescriptor getResourceDescriptor(String type, String name) {
    for (ResourceDescriptor resource : myResources) {
      if (Objects.equals(type, resource.getType()) && Objects.equals(name, resource.getName())) {
        return resource;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return getCompleteKey() + " (" + getDescription() + ")";
  }
}
