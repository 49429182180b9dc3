package com.almworks.jira.structure.anonymize;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes the plug-in's data of a user that is being anonymized.
 */
public interface StructureUserAnonymizationHandler {
  @NotNull
  List<StructureAnonymizeEntity> getEntitiesToDelete(@NotNull ApplicationUser user);

  @NotNull
  ServiceResult deleteData(@NotNull ApplicationUser user);
}
