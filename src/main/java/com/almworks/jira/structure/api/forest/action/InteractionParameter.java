package com.almworks.jira.structure.api.forest.action;

import java.util.List;

/**
 * A parameter that the user is asked for, for a row of the action.
 */
public interface InteractionParameter {
  long getRowId();

  String getParameterId();

  String getMessage();

  List<InteractionParameterValue> getValues();
}
