package com.almworks.jira.structure.api.sync;

import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.ModuleDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A synchronizer module: keeps a structure and some other data in agreement, by the parameters
 * of each installed instance.
 */
public interface StructureSynchronizer {
  @NotNull
  ModuleDescriptor<?> getDescriptor();

  /** @return false if the synchronizer cannot work now, for example because the host lacks something it needs */
  boolean isAvailable();

  /** @return a one-line text that describes an instance with these parameters */
  @Nullable
  String getConfigDescription(@Nullable Object parameters);

  /** @return a longer text (HTML) that describes an instance with these parameters */
  @Nullable
  String getConfigDescriptionDetails(@Nullable Object parameters);

  /**
   * @param form the submitted form fields
   * @param errors where to report invalid input
   * @return the parameters, or null if the form is invalid
   */
  @Nullable
  Object buildParametersFromForm(@NotNull Map<String, ?> form, @NotNull ErrorCollection errors) throws StructureSynchronizerException;

  /** Puts the values a new instance's form starts with. */
  void addDefaultFormParameters(@NotNull Map<String, Object> params);

  /** Brings the structure and the other data into agreement after the changes given. */
  void sync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data, @NotNull ForestSource forestSource)
    throws StructureSynchronizerException;

  /** Brings the structure and the other data into agreement from scratch. */
  void resync(@NotNull SyncInstance instance, @NotNull ForestSource forestSource) throws StructureSynchronizerException;

  /** @return the parameters as stored (JSON text by default), or null for none */
  @Nullable
  default byte[] storeParameters(@Nullable Object parameters) throws StructureSynchronizerException {
    String json = parameters == null ? null : StructureUtil.toJson(parameters);
    return json == null ? null : json.getBytes(StandardCharsets.UTF_8);
  }

  /** @return the parameters stored by {@link #storeParameters} */
  @Nullable
  default Object restoreParameters(@Nullable byte[] data) throws StructureSynchronizerException {
    return data == null ? null : StructureUtil.fromJson(new String(data, StandardCharsets.UTF_8));
  }
}
