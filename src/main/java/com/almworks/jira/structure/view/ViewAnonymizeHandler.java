/*
 * Handles a user's Structure views during user anonymization: unshared views owned by the user are
 * listed and then deleted, while shared ones are listed and then handed over to another owner.
 * Both paths start from getUserViews, which reads the views available at ADMIN permission level
 * and keeps those whose owner equals the given user; isShared then splits them into the two
 * groups. The listing methods return one localized description per view. The mutating methods
 * handle each view on its own, logging each failure and adding a localized message to the returned
 * result instead of throwing.
 */
package com.almworks.jira.structure.view;

import com.almworks.jira.structure.anonymize.StructureAnonymizeEntity;
import com.almworks.jira.structure.anonymize.StructureOwnershipTransferHandler;
import com.almworks.jira.structure.anonymize.StructureUserAnonymizationHandler;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewAnonymizeHandler implements StructureUserAnonymizationHandler, StructureOwnershipTransferHandler {
  private final static Logger logger = LoggerFactory.getLogger(ViewAnonymizeHandler.class);
  private final StructurePluginHelper myHelper;
  private final StructureViewManager myViewManager;

  public ViewAnonymizeHandler(StructurePluginHelper helper, StructureViewManager viewManager) {
    myHelper = helper;
    myViewManager = viewManager;
  }

  @Override
  public List<StructureAnonymizeEntity> getEntitiesToDelete(@NotNull ApplicationUser user) {
    // Only unshared views are reported for deletion, each as one entity whose text is built from
    // the view name.
    List<StructureView> views = getUserPrivateViews(user);
    return views.stream()
      .map(v -> new StructureAnonymizeEntity(myHelper.getI18n().getText("s.anonymize.private-view.description", v.getName())))
      .collect(Collectors.toList());
  }

  @Override
  @NotNull
  public ServiceResult deleteData(@NotNull ApplicationUser user) {
    // The result starts with an empty error collection. A failed view adds a message and the loop
    // goes on, so one failure does not stop the remaining deletions.
    ServiceResultImpl result = new ServiceResultImpl(new SimpleErrorCollection());
    List<StructureView> views = getUserPrivateViews(user);
    for (StructureView view : views) {
      try {
        myViewManager.deleteView(view.getId());
      } catch (StructureException e) {
        logger.error("Failed to delete a view #{}", view.getId(), e);
        result.getErrorCollection().addErrorMessage(myHelper.getI18n().getText("s.anonymize.private-view.failed", view.getName()));
      }
    }
    return result;
  }

  @Override
  public List<StructureAnonymizeEntity> getEntitiesToTransfer(@NotNull ApplicationUser user) {
    // Shared views are reported for transfer rather than deletion, which is the complement of the
    // set used in getEntitiesToDelete.
    List<StructureView> views = getUserSharedViews(user);
    return views.stream()
      .map(v -> new StructureAnonymizeEntity(myHelper.getI18n().getText("s.anonymize.view.description", v.getName())))
      .collect(Collectors.toList());
  }

  @NotNull
  @Override
  public ServiceResult transferOwnership(@NotNull ApplicationUser fromUser, @NotNull ApplicationUser toUser) {
    ServiceResultImpl result = new ServiceResultImpl(new SimpleErrorCollection());
    List<StructureView> views = getUserSharedViews(fromUser);
    for (StructureView view : views) {
      // The owner is set before saveChanges, the call that can fail. A failure is logged and
      // recorded, and the loop moves on to the next view.
      view.setOwner(toUser);
      try {
        view.saveChanges();
      } catch (StructureException e) {
        logger.error("Failed to change a view #{} owner", view.getId(), e);
        result.getErrorCollection().addErrorMessage(myHelper.getI18n().getText("s.anonymize.view.failed", view.getName()));
      }
    }
    return result;
  }

  private List<StructureView> getUserSharedViews(@NotNull ApplicationUser user) {
    // Keeps only shared views. The same owner-filtered stream is recomputed on each call, so
    // listing and acting read the views again.
    return getUserViews(user).filter(StructureView::isShared).collect(Collectors.toList());
  }

  private List<StructureView> getUserPrivateViews(@NotNull ApplicationUser user) {
    // Keeps only unshared views, so every owned view lands in exactly one of the two lists.
    return getUserViews(user).filter(v -> !v.isShared()).collect(Collectors.toList());
  }

  private Stream<StructureView> getUserViews(@NotNull ApplicationUser user) {
    // equals is called on the non-null user argument, so views with a null owner fall out of the
    // filter instead of throwing.
    return myViewManager.getViews(PermissionLevel.ADMIN).stream().filter(v -> user.equals(v.getOwner()));
  }

}
