/*
 * Describes a synchronizer module that can be sorted among others by the order read from its
 * descriptor element in init. getParametersFormHtml looks up the module's velocity resource named
 * form and renders it with the caller's parameters through the injected templating engine. Modules
 * without that resource, or with one that has no location, give an empty string instead of
 * failing.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.plugin.OrderableModuleDescriptor;
import com.atlassian.jira.plugin.util.ModuleDescriptorXMLUtils;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import org.dom4j.Element;

import java.util.Map;

/**
 * Descriptor of a synchronizer module; the form of its parameters is the velocity resource "form".
 */
public class StructureSynchronizerModuleDescriptor extends AbstractJiraModuleDescriptor<StructureSynchronizer>
  implements OrderableModuleDescriptor
{
  private final VelocityTemplatingEngine myVelocityEngine;
  private int myOrder;

  public StructureSynchronizerModuleDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory,
    VelocityTemplatingEngine velocityEngine)
  {
    super(authenticationContext, moduleFactory);
    myVelocityEngine = velocityEngine;
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    // Read once here; getOrder returns 0 until init has run.
    myOrder = ModuleDescriptorXMLUtils.getOrder(element);
  }

  @Override
  public int getOrder() {
    return myOrder;
  }

  /**
   * @return the rendered form, or "" if the module has no form
   */
  public String getParametersFormHtml(Map<String, Object> params) {
    ResourceDescriptor resource = getResourceDescriptor("velocity", "form");
    // Both checks are needed, since a declared resource can still lack a location, and that must
    // not reach TemplateSources.file.
    if (resource == null || resource.getLocation() == null) return "";
    // The caller's map becomes the template's context, and the result is the rendered HTML as a
    // string.
    return myVelocityEngine.render(TemplateSources.file(resource.getLocation())).applying(params).asHtml();
  }
}
