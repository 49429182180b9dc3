package com.almworks.jira.structure.api.effect;

import com.almworks.jira.structure.api.error.StructureException;

/**
 * A change ready to be applied, e.g. to an issue.
 */
public interface Effect {
  void apply() throws StructureException;
}
