/*
 * Storage contract for process state keyed by Long id: getSnapshot returns null for an unknown id,
 * and each setter changes one stored process.
 */
package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProcessIO {
  @Nullable
  ReadonlyProcessSnapshot getSnapshot(@NotNull Long id) throws IOException;

  @NotNull
  Long createNew(@Nullable ApplicationUser managingUser, @Nullable ProcessDisplayParameters displayParameters);

  void setStatus(@NotNull Long id, @NotNull ProcessStatus status);

  void setDisplayParameters(@NotNull Long id, @NotNull ProcessDisplayParameters parameters);

  void setProgress(@NotNull Long id, @Nullable I18nText activity, @Nullable Integer percentComplete);

  void setCancelled(@NotNull Long id);

  void delete(@NotNull Long id);

  /**
   * Defaults to doing nothing, so a store without bulk cleanup leaves old processes in place.
   */
  default void deleteBefore(long timestamp, @NotNull List<Long> excludeIds) {}
}
