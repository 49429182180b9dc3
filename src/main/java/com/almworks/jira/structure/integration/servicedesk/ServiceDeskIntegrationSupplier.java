/*
 * Holds one ServiceDeskIntegration built eagerly in the constructor, and every get() returns that
 * same instance. Its index flag, read at construction, therefore stays fixed for as long as the
 * supplier lives.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.item.ItemResolver;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;

import java.util.function.Supplier;

public class ServiceDeskIntegrationSupplier implements Supplier<ServiceDeskIntegration> {

  private final ServiceDeskIntegration myServiceDeskIntegration;

  public ServiceDeskIntegrationSupplier(PluginAccessor pluginAccessor,
                                        CustomFieldManager customFieldManager,
                                        I18nHelper i18nHelper,
                                        ItemResolver itemResolver)
  {
    myServiceDeskIntegration = new ServiceDeskIntegration(pluginAccessor, customFieldManager, i18nHelper, itemResolver);
  }

  @Override
  public ServiceDeskIntegration get() {
    return myServiceDeskIntegration;
  }
}
