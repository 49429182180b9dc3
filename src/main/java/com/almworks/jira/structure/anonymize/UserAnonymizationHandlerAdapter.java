package com.almworks.jira.structure.anonymize;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.atlassian.jira.user.anonymize.UserAnonymizationHandler;
import com.atlassian.jira.user.anonymize.UserAnonymizationParameter;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Joins the plug-in's deletion handlers to the host's user anonymization. The handlers read all
 * structures and views at ADMIN level as the current user, and a Jira admin has no structure
 * access of its own, so they run with permission checks skipped.
 */
public class UserAnonymizationHandlerAdapter implements UserAnonymizationHandler {
  private final List<StructureUserAnonymizationHandler> myHandlers;
  private final UserManager myUserManager;

  public UserAnonymizationHandlerAdapter(List<StructureUserAnonymizationHandler> handlers, UserManager userManager) {
    myHandlers = handlers;
    myUserManager = userManager;
  }

  @Override
  public Collection<AffectedEntity> getAffectedEntities(@NotNull UserAnonymizationParameter parameter) {
    ApplicationUser user = myUserManager.getUserByKey(parameter.getUserKey());
    return StructureAuth.sudo(() -> myHandlers.stream().flatMap(h -> h.getEntitiesToDelete(user).stream())
      .map(e -> e.toAffectedEntity(AffectedEntityType.REMOVE)).collect(Collectors.toList()));
  }

  @Override
  public ServiceResult update(@NotNull UserAnonymizationParameter parameter) {
    ApplicationUser user = myUserManager.getUserByKey(parameter.getUserKey());
    SimpleErrorCollection errors = new SimpleErrorCollection();
    StructureAuth.sudo(() -> {
      for (StructureUserAnonymizationHandler handler : myHandlers) {
        errors.addErrorCollection(handler.deleteData(user).getErrorCollection());
      }
      return null;
    });
    return new ServiceResultImpl(errors);
  }
}
