package com.almworks.jira.structure.api.forest.action;

import java.util.List;

/**
 * The answer to an action that needs more input from the user: the parameters to ask for.
 */
public interface Interaction {
  List<InteractionParameter> getParameters();
}
