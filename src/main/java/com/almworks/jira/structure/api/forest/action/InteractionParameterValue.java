package com.almworks.jira.structure.api.forest.action;

/**
 * A value the user may choose for an {@link InteractionParameter}.
 */
public interface InteractionParameterValue {
  Object getValue();

  String getIconHtml();

  /**
   * @return why the value may or may not be chosen
   */
  String getExplanation();

  boolean isPossible();
}
