/*
 * Wraps integration details together with a plugin name. Both interface methods forward to the
 * wrapped object unchanged, so the name is the only added data.
 */
package com.almworks.jira.structure.extension;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.extension.StructureIntegrationDetails;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureIntegrationDetailsDecorator implements StructureIntegrationDetails {
  private final StructureIntegrationDetails details;
  private final String pluginName;

  public StructureIntegrationDetailsDecorator(StructureIntegrationDetails details, String pluginName) {
    this.details = details;
    this.pluginName = pluginName;
  }

  public String getPluginName() {
    return pluginName;
  }

  /**
   * Final, so subclasses may change structure selection but not the icon URL.
   */
  @Override
  public final String getProductIconUrl() {
    return details.getProductIconUrl();
  }

  @Override
  @Nullable
  public LongSet selectIntegratedStructures(@NotNull LongSet structureIds) {
    return details.selectIntegratedStructures(structureIds);
  }
}
