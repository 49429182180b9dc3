package com.almworks.jira.structure.structure;

import com.almworks.jira.structure.anonymize.StructureAnonymizeEntity;
import com.almworks.jira.structure.anonymize.StructureOwnershipTransferHandler;
import com.almworks.jira.structure.anonymize.StructureUserAnonymizationHandler;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.structure.commons.permissions.PermissionUtils;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Predicate;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles user anonymization for structures. Permission rules naming the user are removed, private
 * structures the user owns are deleted, and shared structures the user owns get a new owner.
 */
public class StructureAnonymizeHandler implements StructureUserAnonymizationHandler, StructureOwnershipTransferHandler {
  private static final Logger logger = LoggerFactory.getLogger(StructureAnonymizeHandler.class);

  private final StructurePluginHelper myHelper;
  private final StructureManager myStructureManager;

  public StructureAnonymizeHandler(StructurePluginHelper helper, StructureManager structureManager) {
    myHelper = helper;
    myStructureManager = structureManager;
  }

  /**
   * Returns a list of entity descriptions that will be deleted by this plugin in case of user anonymization.
   * Returned values are used for confirmation purposes prior to anonymization, so they should be returned in a
   * human-readable format.
   *
   * @param user an Atlassian user that is exposed to anonymization
   * @return a non-null list of affected entities
   */
  @Override
  public List<StructureAnonymizeEntity> getEntitiesToDelete(@NotNull ApplicationUser user) {
    // One structure list feeds both helpers, so the permission count and the private-structure
    // list come from the same snapshot.
    List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.ADMIN, true);

    List<StructureAnonymizeEntity> entities = new ArrayList<>();
    // Permission rules are reported as a single entity that carries a count. Private structures
    // are reported one entity per structure.
    entities.addAll(getPermissionEntities(user, structures));
    entities.addAll(getPrivateStructureEntities(user, structures));

    return entities;
  }


  /**
   * Deletes entities associated with this user
   *
   * @param user an Atlassian user that is exposed to anonymization
   * @return a {@link ServiceResult} object, where {@link ServiceResult#isValid()} serves as a signal for unsuccessful
   * operation
   */
  @Override
  @NotNull
  public ServiceResult deleteData(@NotNull ApplicationUser user) {
    final ServiceResult result = new ServiceResultImpl(new SimpleErrorCollection());
    final List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.ADMIN, true);
    // Each step records its own failures in the result and keeps going. A failed permission update
    // does not stop private structures from being deleted.
    deletePermissions(user, structures, result);
    deletePrivateStructures(user, structures, result);
    return result;
  }

  /**
   * Returns a list of entity descriptions that will be transferred to another user by this plugin in case of
   * user anonymization.
   * Returned values are used for confirmation purposes prior to anonymization, so they should be returned in a
   * human-readable format.
   *
   * The optional {@link StructureAnonymizeEntity#getLinkUrl()} attribute may be a relative URL (that will be used in
   * JIRA admin UI instead of anonymization warnings log).
   *
   * @param user an Atlassian user that is exposed to anonymization
   * @return a non-null list of affected entities
   */
  @Override
  public List<StructureAnonymizeEntity> getEntitiesToTransfer(@NotNull ApplicationUser user) {
    final List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.ADMIN, true);
    // The link is relative, e.g. structure 42 gives "StructureBoard.jspa?s=42".
    return retainSharedStructures(user, structures).stream().map(s ->
        new StructureAnonymizeEntity(
            myHelper.getI18n().getText("s.anonymize.structure.description", s.getName()),
            String.format("StructureBoard.jspa?s=%s", s.getId()),
            "s.anonymize.structure.link")
    ).collect(Collectors.toList());
  }


  /**
   * Transfers data associated with the fromUser user to toUser user
   *
   * @param fromUser the user that data will be transferred from
   * @param toUser   the user that data will be transferred to
   * @return a {@link ServiceResult} object, where {@link ServiceResult#isValid()} serves as a signal for unsuccessful
   * operation
   */
  @NotNull
  @Override
  public ServiceResult transferOwnership(@NotNull ApplicationUser fromUser, @NotNull ApplicationUser toUser) {
    final ServiceResult result = new ServiceResultImpl(new SimpleErrorCollection());

    final List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.ADMIN, true);
    // The owner is set in memory before saving. A failed save is logged and reported, and the
    // remaining structures are still processed.
    for (Structure s : retainSharedStructures(fromUser, structures)) {
      s.setOwner(toUser);
      try {
        s.saveChanges();
      } catch (StructureException e) {
        logger.error("Failed to change a structure #{} owner", s.getId(), e);
        result.getErrorCollection().addErrorMessage(
            myHelper.getI18n().getText("s.anonymize.structure.failed", s.getName()));
      }
    }
    return result;
  }


  @NotNull
  private List<StructureAnonymizeEntity> getPermissionEntities(@NotNull ApplicationUser user,
      List<Structure> structures) {
    // toIntExact throws ArithmeticException rather than wrapping if the count ever exceeds int
    // range.
    final int count = Math.toIntExact(
        structures
            .stream()
            .filter(s -> hasUserPermission(s, user))
            .count()
    );
    // When the user holds no rules, nothing is returned, so the confirmation shows no zero-count
    // line.
    if (count == 0) {
      return Collections.emptyList();
    }

    return Collections.singletonList(
        new StructureAnonymizeEntity("s.anonymize.permission-rules.description", count)
    );
  }


  @NotNull
  private List<StructureAnonymizeEntity> getPrivateStructureEntities(@NotNull ApplicationUser user,
      List<Structure> structures) {
    return retainPrivateStructures(user, structures).stream().map(s ->
        new StructureAnonymizeEntity(
            myHelper.getI18n().getText("s.anonymize.private-structure.description", s.getName()),
            String.format("StructureBoard.jspa?s=%s", s.getId()),
            "s.anonymize.private-structure.link")
    ).collect(Collectors.toList());
  }


  private void deletePermissions(@NotNull ApplicationUser user, List<Structure> structures,
      @NotNull ServiceResult result) {
    for (Structure s : structures) {
      // Structures with no rule naming the user are skipped, so they are never re-saved.
      if (!hasUserPermission(s, user)) {
        continue;
      }

      // Only the user's own SetLevel rules are dropped. All other rules keep their order.
      List<PermissionRule> filtered = s.getPermissions()
          .stream()
          .filter(r -> !isUserPermission(r, user))
          .collect(Collectors.toList());
      s.setPermissions(filtered);
      try {
        s.saveChanges();
      } catch (StructureException e) {
        logger.error("Failed to updated permissions of structure #{}", s.getId());
        result.getErrorCollection().addErrorMessage(
            myHelper.getI18n().getText("s.anonymize.permission-rules.failed", s.getName()));
      }
    }
  }


  private void deletePrivateStructures(@NotNull ApplicationUser user, List<Structure> structures,
      @NotNull ServiceResult result) {
    // Deletion is by id. One failure is logged and reported, and the rest are still attempted.
    for (Structure s : retainPrivateStructures(user, structures)) {
      try {
        myStructureManager.deleteStructure(s.getId());
      } catch (StructureException e) {
        logger.error("Failed to delete a private structure #{}", s.getId());
        result.getErrorCollection().addErrorMessage(
            myHelper.getI18n().getText("s.anonymize.private-structure.failed", s.getName()));
      }
    }
  }


  private boolean hasUserPermission(@NotNull Structure structure, @NotNull ApplicationUser user) {
    return structure.getPermissions().stream().anyMatch(r -> isUserPermission(r, user));
  }


  /**
   * Only SetLevel rules whose subject is a JiraUser match, compared by user key. Rules for other
   * subject types are never counted, even if they cover this user.
   */
  private boolean isUserPermission(@NotNull PermissionRule rule, @NotNull ApplicationUser user) {
    return Stream.of(rule)
        .filter(PermissionRule.SetLevel.class::isInstance)
        .map(PermissionRule.SetLevel.class::cast)
        .map(PermissionRule.SetLevel::getSubject)
        .filter(PermissionSubject.JiraUser.class::isInstance)
        .map(PermissionSubject.JiraUser.class::cast)
        .anyMatch(ps -> user.getKey().equals(ps.getUserKey()));
  }

  private List<Structure> retainPrivateStructures(@NotNull ApplicationUser owner,
      List<Structure> structures) {
    return retainStructures(owner, structures, s -> !PermissionUtils.isShared(s.getPermissions()));
  }

  private List<Structure> retainSharedStructures(@NotNull ApplicationUser owner,
      List<Structure> structures) {
    return retainStructures(owner, structures, s -> PermissionUtils.isShared(s.getPermissions()));
  }

  /**
   * The owner is matched by key. A structure with a null owner key never matches.
   */
  private List<Structure> retainStructures(@NotNull ApplicationUser owner, List<Structure> structures,
      Predicate<Structure> predicate) {
    return structures
        .stream()
        .filter(s -> owner.getKey().equals(s.getOwnerUserKey()))
        .filter(predicate::evaluate)
        .collect(Collectors.toList());
  }
}
