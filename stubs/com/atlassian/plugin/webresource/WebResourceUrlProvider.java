// Stand-in for the plug-in framework: URLs of static plug-in resources (declaration only).
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.ModuleDescriptor;

public interface WebResourceUrlProvider {
  String getStaticPluginResourceUrl(ModuleDescriptor<?> moduleDescriptor, String resourceName, UrlMode urlMode);

  String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode);
}
