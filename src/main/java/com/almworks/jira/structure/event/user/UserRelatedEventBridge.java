/*
 * Turns Jira and Crowd events about roles, scheme entities, user profiles, group memberships,
 * permission and security schemes, and user anonymization into cache invalidation. Listening lasts
 * from startComponent, which registers with the event registrar, until stopComponent unregisters.
 * Changes tied to known users go through onUserUpdate, which clears that user's permission cache
 * entries, records a user item change and may clear that user's structure caches on all nodes.
 * Broad changes go through onManyUserUpdate, which may clear the whole permission cache and all
 * structure caches. Three dark-feature values, read when the instance is created, switch the
 * structure cache clearing and the wide clearing on or off and set the user-count boundary,
 * default 10.
 */
package com.almworks.jira.structure.event.user;

import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.permissions.PermissionsCache;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipsCreatedEvent;
import com.atlassian.crowd.model.membership.MembershipType;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventListenerRegistrar;
import com.atlassian.jira.event.issue.security.IssueSecuritySchemeAddedToProjectEvent;
import com.atlassian.jira.event.issue.security.IssueSecuritySchemeRemovedFromProjectEvent;
import com.atlassian.jira.event.permission.PermissionSchemeAddedToProjectEvent;
import com.atlassian.jira.event.permission.PermissionSchemeRemovedFromProjectEvent;
import com.atlassian.jira.event.role.ProjectRoleUpdatedEvent;
import com.atlassian.jira.event.scheme.AbstractSchemeEntityEvent;
import com.atlassian.jira.event.user.UserAvatarUpdatedEvent;
import com.atlassian.jira.event.user.UserPreferencesUpdatedEvent;
import com.atlassian.jira.event.user.UserProfileUpdatedEvent;
import com.atlassian.jira.event.user.anonymize.UserAnonymizationFinishedEvent;
import com.atlassian.jira.permission.management.events.SuccessfulPermissionSchemeGrantEvent;
import com.atlassian.jira.permission.management.events.SuccessfulPermissionSchemeRevokeEvent;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRelatedEventBridge extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(UserRelatedEventBridge.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private final PermissionsCache myPermissionsCache;
  private final ItemTracker myItemTracker;
  private final EventListenerRegistrar myRegistrar;
  private final StructureCacheHelper myCacheHelper;

  /**
   * When false, per-user and multi-user updates still clear permission caches but leave structure
   * caches alone.
   */
  private final boolean myNeedInvalidateUserCaches = DarkFeatures.getBoolean(
    "structure.event.onUserUpdate.clearUserCaches", true);

  /**
   * When false, onManyUserUpdate does nothing, so the scheme events below invalidate nothing here.
   */
  private final boolean  myOnManyUserInvalidationClearAllCaches = DarkFeatures.getBoolean(
    "structure.event.onManyUserInvalidationClearAllCaches", true);

  /**
   * Only counts strictly above this trigger a full clear; with the default 10, 11 changed users
   * do, 10 do not.
   */
  private final int myBoundaryFromUsersToAllCachesClear = DarkFeatures.getInteger(
    "structure.event.boundaryFromUsersToAllCachesClear", 10);

  public UserRelatedEventBridge(
    PermissionsCache permissionsCache,
    ItemTracker itemTracker,
    EventListenerRegistrar registrar,
    StructureCacheHelper cacheHelper) {
    myPermissionsCache = permissionsCache;
    myItemTracker = itemTracker;
    myRegistrar = registrar;
    myCacheHelper = cacheHelper;
  }

  @Override
  protected void startComponent() {
    // Registration is what routes events to the @EventListener methods; without it no handler
    // runs.
    myRegistrar.register(this);
  }

  @Override
  protected void stopComponent() {
    myRegistrar.unregister(this);
  }

  @SuppressWarnings("unused")
  @EventListener
  public void handle(ProjectRoleUpdatedEvent event) {
    Set<RoleActor> originalRoleActors = event.getOriginalRoleActors().getRoleActors();
    Set<RoleActor> newRoleActors = event.getRoleActors().getRoleActors();
    // Symmetric difference of old and new actors: old {A,B} and new {B,C} gives {A,C}.
    Set<RoleActor> changedRoleActors =
      Stream.concat(originalRoleActors.stream().filter(ra -> !newRoleActors.contains(ra))
        , newRoleActors.stream().filter(ra -> !originalRoleActors.contains(ra))).collect(Collectors.toSet());

    // An actor of any other type, such as a group, can stand for an unknown set of users, so it
    // forces the wide clear as well.
    if (changedRoleActors.size() > myBoundaryFromUsersToAllCachesClear
      || changedRoleActors.stream().anyMatch(ra -> !"atlassian-user-role-actor".equals(ra.getType()))) {
      onManyUserUpdate();
    } else {
      // Each user behind the changed actors is invalidated by key.
      changedRoleActors.stream().map(RoleActor::getUsers)
        .flatMap(Collection::stream).map(ApplicationUser::getKey)
        .forEach(this::onUserUpdate);
    }
  }

  @SuppressWarnings("unused")
  @EventListener
  public void handle(AbstractSchemeEntityEvent event) {
    // Other entity types are ignored; for "user" entries the parameter is treated as a user key.
    if ("user".equals(event.getType()))
      onUserUpdate(event.getParameter());
  }

  @SuppressWarnings({"unused", "deprecation"})
  @EventListener
  public void handle(UserPreferencesUpdatedEvent event) {
    // Names that resolve to no user key cause no invalidation.
    onUserUpdateByUserName(event.getUsername());
  }

  @SuppressWarnings("deprecation")
  @EventListener
  public void handle(UserProfileUpdatedEvent event) {
    onUserUpdateByUserName(event.getUsername());
  }

  @SuppressWarnings("deprecation")
  @EventListener
  public void handle(UserAvatarUpdatedEvent event) {
    onUserUpdateByUserName(event.getUsername());
  }

  @SuppressWarnings("unused")
  @EventListener
  public void handle(GroupMembershipsCreatedEvent event) {
    // The group item is recorded whatever the membership type.
    myItemTracker.recordChange(CoreIdentities.group(event.getGroupName()));
    if (MembershipType.GROUP_USER.equals(event.getMembershipType())) {
      Collection<String> entityNames = event.getEntityNames();
      if (entityNames != null) {
        // Above the boundary the wide clear runs, yet every named user is still processed one by
        // one afterwards.
        if (entityNames.size() > myBoundaryFromUsersToAllCachesClear)
          onManyUserUpdate();
        entityNames.forEach(this::onUserUpdateByUserName);
      }
    } else {
      // Memberships that are not user-in-group can affect many users indirectly, so everything is
      // cleared.
      onManyUserUpdate();
    }
  }

  @SuppressWarnings("unused")
  @EventListener
  public void handle(GroupMembershipDeletedEvent event) {
    myItemTracker.recordChange(CoreIdentities.group(event.getGroupName()));
    // Only one entity is removed per event, so no boundary check is needed.
    onUserUpdateByUserName(event.getEntityName());
  }

  @SuppressWarnings("unused")
  @EventListener
  public void handle(SuccessfulPermissionSchemeRevokeEvent event) {
    // Scheme grants, revokes and scheme-to-project changes can affect any user, so these handlers
    // all clear everything.
    onManyUserUpdate();
  }

  @SuppressWarnings("unused")
  @EventListener
  public void handle(SuccessfulPermissionSchemeGrantEvent event) {
    onManyUserUpdate();
  }

  @SuppressWarnings("unused")
  @EventListener
  public void handle(PermissionSchemeRemovedFromProjectEvent event) {
    onManyUserUpdate();
  }

  @SuppressWarnings("unused")
  @EventListener
  public void handle(PermissionSchemeAddedToProjectEvent event) {
    onManyUserUpdate();
  }

  @SuppressWarnings("unused")
  @EventListener
  public void handle(IssueSecuritySchemeRemovedFromProjectEvent event) {
    onManyUserUpdate();
  }

  @SuppressWarnings("unused")
  @EventListener
  public void handle(IssueSecuritySchemeAddedToProjectEvent event) {
    onManyUserUpdate();
  }

  @SuppressWarnings("unused")
  @EventListener
  public void handle(UserAnonymizationFinishedEvent event) {
    // The pre-anonymization key is used because cached entries for this user were stored under it.
    String oldUserKey = event.getOldUserKey();
    if (oldUserKey == null) {
      // fall back to the current user key
      String userKey = event.getUserKey();
      // Null old key is logged with the new key and both user names so the case can be traced.
      considerateLogger.warn("anonymization",
          "Old user key is null. User key is " + userKey + ". Old user name is " + event.getOldUserName()
              + ". User name is " + event.getUserName());
      if (userKey != null) {
        onUserUpdate(userKey);
      }
      return;
    }
    onUserUpdate(oldUserKey);
  }

  private void onUserUpdateByUserName(@Nullable String userName) {
    // The name is turned into a key because caches and item identities are keyed by user key.
    ApplicationUser user = StructureUtil.getApplicationUserByName(userName);
    String userKey = StructureUtil.getUserKey(user);
    if (userKey != null)
      onUserUpdate(userKey);
  }

  private void onUserUpdate(@NotNull String userKey) {
    logger.info("clearing structure permission cache due to possible user/group/role change for user:" + userKey +
      ",InvalidateUserCaches:{}", myNeedInvalidateUserCaches);
    // Permission entries are cleared before the item change is recorded and structure caches are
    // cleared.
    myPermissionsCache.clearUserCaches(userKey);
    myItemTracker.recordChange(CoreIdentities.user(userKey));
    if (myNeedInvalidateUserCaches) {
      myCacheHelper.clearUserStructureCachesOnAllNodes(userKey);
    }
  }

  private void onManyUserUpdate() {
    // The whole permission cache is dropped rather than per-user entries because the affected
    // users are not known.
    if (myOnManyUserInvalidationClearAllCaches) {
      logger.info("clearing structure caches due to possible multi-user changes");
      myPermissionsCache.clear();
      if (myNeedInvalidateUserCaches) {
        myCacheHelper.clearAllStructureCachesOnAllNodes();
      }
    }
  }
}
