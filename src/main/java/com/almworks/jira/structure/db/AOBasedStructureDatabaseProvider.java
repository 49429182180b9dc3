/*
 * Supplies the Structure plugin key to the shared ActiveObjects database-provider base class and
 * forwards its dependencies to it.
 */
package com.almworks.jira.structure.db;

import com.almworks.structure.commons.db.AOBasedDatabaseProviderBase;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.lifecycle.AOInitializer;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.PluginAccessor;

import org.jetbrains.annotations.NotNull;

public class AOBasedStructureDatabaseProvider extends AOBasedDatabaseProviderBase {

  public AOBasedStructureDatabaseProvider(ActiveObjects ao, AOLock aoLock, AOInitializer aoInitializer,
      PluginAccessor pluginAccessor)
  {
    // The base constructor takes the initializer first, so these arguments are in a different
    // order from this constructor's parameters.
    super(aoInitializer, ao, aoLock, pluginAccessor);
  }

  @NotNull
  @Override
  protected String getPluginKey() {
    return "com.almworks.jira.structure";
  }
}
