package com.almworks.jira.structure.api.generator;

import com.atlassian.jira.util.ErrorCollection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

/**
 * A generator whose parameters the user edits in a form.
 */
public interface ConfigurableGenerator {
  void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException;

  void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form)
    throws GeneratorUnavailableException;

  /**
   * @return the parameters; problems go to the errors
   */
  @NotNull
  Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors)
    throws GeneratorUnavailableException;

  void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters);

  /**
   * @return ready-made parameter sets to offer, or null
   */
  @Nullable
  List<GeneratorPreset> getPresets();
}
