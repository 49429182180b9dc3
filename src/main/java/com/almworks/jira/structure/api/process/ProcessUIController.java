package com.almworks.jira.structure.api.process;

import org.jetbrains.annotations.Nullable;

/**
 * Changes how a process is shown.
 */
public interface ProcessUIController {
  void setParameters(@Nullable ProcessDisplayParameters parameters);
}
