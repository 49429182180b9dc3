package com.almworks.jira.structure.api.effector;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * An effector module: works out effects on items from the forest it is put over.
 */
public interface Effector {
  /**
   * Adds the values that the summary template of the effector shows for the parameters.
   */
  void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters);

  /**
   * Adds placeholders for the values of the summary template, to show it without parameters.
   */
  void addPlaceholdersForSummaryTemplate(@NotNull Map<String, Object> summaryParameters);
}
