/*
 * Adapts the plug-in's ownership transfer handlers to the transfer step of the host's user
 * anonymization. The preview and the update both look users up by key, then call each handler in
 * list order inside StructureAuth.sudo. The preview joins every handler's entities into one list
 * marked TRANSFER. The update gathers every handler's errors into one collection and wraps it in
 * the returned result.
 */
package com.almworks.jira.structure.anonymize;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.atlassian.jira.user.anonymize.OwnershipTransferHandler;
import com.atlassian.jira.user.anonymize.OwnershipTransferParameter;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Joins the plug-in's ownership transfer handlers to the host's user anonymization, with
 * permission checks skipped as in {@link UserAnonymizationHandlerAdapter}.
 */
public class OwnershipTransferHandlerAdapter implements OwnershipTransferHandler {
  private final List<StructureOwnershipTransferHandler> myHandlers;
  private final UserManager myUserManager;

  public OwnershipTransferHandlerAdapter(List<StructureOwnershipTransferHandler> handlers, UserManager userManager) {
    myHandlers = handlers;
    myUserManager = userManager;
  }

  @Override
  public Collection<AffectedEntity> getAffectedEntities(@NotNull OwnershipTransferParameter parameter) {
    ApplicationUser user = myUserManager.getUserByKey(parameter.getCurrentUserKey());
    // flatMap keeps the order of the handlers and each handler's own order of entities; an empty
    // handler list gives an empty collection.
    return StructureAuth.sudo(() -> myHandlers.stream().flatMap(h -> h.getEntitiesToTransfer(user).stream())
      .map(e -> e.toAffectedEntity(AffectedEntityType.TRANSFER)).collect(Collectors.toList()));
  }

  @Override
  public ServiceResult update(@NotNull OwnershipTransferParameter parameter) {
    ApplicationUser fromUser = myUserManager.getUserByKey(parameter.getCurrentUserKey());
    ApplicationUser toUser = myUserManager.getUserByKey(parameter.getTransferToUserKey());
    SimpleErrorCollection errors = new SimpleErrorCollection();
    StructureAuth.sudo(() -> {
      for (StructureOwnershipTransferHandler handler : myHandlers) {
        // Errors are only collected here, not checked, so a handler that reports errors does not
        // stop the handlers after it, and every reported error ends up in the result.
        errors.addErrorCollection(handler.transferOwnership(fromUser, toUser).getErrorCollection());
      }
      return null;
    });
    return new ServiceResultImpl(errors);
  }
}
