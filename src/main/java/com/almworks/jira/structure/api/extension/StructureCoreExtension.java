package com.almworks.jira.structure.api.extension;

import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * An app that extends the plug-in: it may add data to the structure widget and to REST answers,
 * and tell about its support status.
 */
public interface StructureCoreExtension {
  /** @return values to pass to the widget's configuration, or null */
  @Nullable
  Map<String, Object> getConfigurationForWidget();

  /**
   * @param gadgetData data that a gadget of the extension sent
   * @return the data to answer with, or null
   */
  @Nullable
  Object getRestResponseData(@Nullable Object gadgetData);

  @Nullable
  AppSupportInfo getAppSupportInfo();
}
