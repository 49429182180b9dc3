/*
 * Describes a new-structure template module. Its label is read from the XML element during init
 * and localized on each request. The icon URL points to this module's static icon.png resource.
 * The URL provider comes in through the constructor, and getLabel needs init to have run first.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.template.NewStructureTemplate;
import com.almworks.jira.structure.util.ResourcedText;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import org.dom4j.Element;

public class NewStructureTemplateModuleDescriptor extends AbstractJiraModuleDescriptor<NewStructureTemplate> {
  private final WebResourceUrlProvider myUrlProvider;
  private ResourcedText myLabel;

  public NewStructureTemplateModuleDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory, WebResourceUrlProvider urlProvider) {
    super(authenticationContext, moduleFactory);
    myUrlProvider = urlProvider;
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myLabel = ResourcedText.configuredText(element, "label");
  }

  public String getIconPath() {
    // RELATIVE mode yields a path without scheme or host.
    return myUrlProvider.getStaticPluginResourceUrl(this, "icon.png", UrlMode.RELATIVE);
  }

  public String getLabel() {
    return myLabel.getText(getI18nBean());
  }
}
