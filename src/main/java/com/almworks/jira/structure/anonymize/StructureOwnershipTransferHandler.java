package com.almworks.jira.structure.anonymize;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the plug-in's data of a user that is being anonymized to another user.
 */
public interface StructureOwnershipTransferHandler {
  @NotNull
  List<StructureAnonymizeEntity> getEntitiesToTransfer(@NotNull ApplicationUser user);

  @NotNull
  ServiceResult transferOwnership(@NotNull ApplicationUser fromUser, @NotNull ApplicationUser toUser);
}
