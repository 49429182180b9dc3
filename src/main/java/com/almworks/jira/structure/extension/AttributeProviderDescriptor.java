/*
 * A plugin module descriptor for attribute loader providers that also records the order value read
 * from the module's XML element, which getOrder exposes.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.plugin.OrderableModuleDescriptor;
import com.atlassian.jira.plugin.util.ModuleDescriptorXMLUtils;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import org.dom4j.Element;

/**
 * Descriptor for attribute provider modules; providers are asked in their order.
 */
public class AttributeProviderDescriptor extends AbstractJiraModuleDescriptor<AttributeLoaderProvider>
  implements OrderableModuleDescriptor
{
  /**
   * Stays 0 until init reads the order from the element.
   */
  private int myOrder;

  public AttributeProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    // The base descriptor is set up first; the order is then read from the same element.
    super.init(plugin, element);
    myOrder = ModuleDescriptorXMLUtils.getOrder(element);
  }

  @Override
  public int getOrder() {
    // Returns the order that init read from the element.
    return myOrder;
  }
}
