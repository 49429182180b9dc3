/*
 * Memoizes answers from a PermissionCalculator, keyed by user key: a permission level per
 * structure and user, one boolean per app permission, an admin flag, a create-issue flag, and the
 * single viewable structure id. Every cached read first calls maybeClear() from the short-term
 * cache base class, then computes and stores the value on a miss. doClear empties every map, and
 * clearPermissions sends the "clearPermissionCaches" cluster action, whose runnable is
 * this::clear. clearUserCaches drops one user's entries from the per-user maps but empties the
 * whole level map. Anonymous users and users with a null key share the empty-string key.
 */
package com.almworks.jira.structure.permissions;

import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.cache.AbstractShortTermCache;
import com.almworks.jira.structure.cluster.ClusterAction;
import com.almworks.jira.structure.cluster.StructureMessagingService;
import com.almworks.jira.structure.structure.ImmutableStructureBean;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PermissionsCache extends AbstractShortTermCache implements PermissionsAccessor, PermissionCalculatorCache {
  /**
   * Initial sizes and concurrency level of the cache maps.
   */
  private static final int USERS_TIMES_STRUCTURES_INITIAL_SIZE = 2000;
  private static final int USERS_INITIAL_SIZE = 1000;
  private static final int CONCURRENCY_LEVEL = 200;

  private final PermissionCalculator myCalculator;
  /**
   * Keyed by structure id plus normalized user key; an entry stays until a clear, so a changed
   * permission is only seen after the base class clears or a clear is requested.
   */
  private final ConcurrentMap<PermissionLevelKey, PermissionLevel> myLevelCache = new ConcurrentHashMap<>(USERS_TIMES_STRUCTURES_INITIAL_SIZE, 0.75f, CONCURRENCY_LEVEL);
  private final Map<StructureAppPermission, UserPredicateCache> myPermissionCaches;
  private final UserPredicateCache myIsAdminCache;
  private final UserPredicateCache myCreateIssueAllowedInEnabledProject;
  private final ConcurrentMap<String, Long> mySingleViewableStructureId = new ConcurrentHashMap<>(USERS_INITIAL_SIZE, 0.75f, CONCURRENCY_LEVEL);
  private final ClusterAction myClearPermissionCaches;

  public PermissionsCache(PermissionCalculator calculator, StructureMessagingService messagingService) {
    myCalculator = calculator;

    // Each listed app permission gets its own per-user cache over the matching calculator check.
    // The map is immutable, so isAllowed rejects any permission not registered here.
    myPermissionCaches = ImmutableMap.<StructureAppPermission, UserPredicateCache>builder()
      .put(CoreAppPermissions.USE, new UserPredicateCache(myCalculator::isStructureAvailable))
      .put(CoreAppPermissions.CREATE_STRUCTURE, new UserPredicateCache(myCalculator::isStructureCreationAllowed))
      .put(CoreAppPermissions.SYNCHRONIZATION, new UserPredicateCache(myCalculator::isSynchronizersConfigureAllowed))
      .put(CoreAppPermissions.AUTOMATION, new UserPredicateCache(myCalculator::isAutomationAccessAllowed))
      .put(CoreAppPermissions.CONFIGURE_GENERATORS, new UserPredicateCache(myCalculator::isGeneratorConfigurationAllowed))
      .put(CoreAppPermissions.CONFIGURE_EFFECTORS, new UserPredicateCache(myCalculator::isEffectorConfigurationAllowed))
      .put(CoreAppPermissions.EXECUTE_EFFECTORS, new UserPredicateCache(myCalculator::isEffectorExecutionAllowed))
      .put(CoreAppPermissions.EXECUTE_EFFECTORS_ON_QUERIES, new UserPredicateCache(myCalculator::isEffectorExecutionAllowedOnQueries))
      .put(CoreAppPermissions.MANAGE_GLOBAL_SAVED_COLUMNS, new UserPredicateCache(myCalculator::isManageGlobalSavedColumnsAllowed))
      .build();

    myIsAdminCache = new UserPredicateCache(myCalculator::isAdmin);
    myCreateIssueAllowedInEnabledProject = new UserPredicateCache(myCalculator::isCreateIssueAllowedInEnabledProject);
    // The cast fixes the method reference's target type to Runnable, and the action runs this
    // cache's clear().
    myClearPermissionCaches = new ClusterAction(messagingService, "clearPermissionCaches", (Runnable) this::clear);
  }

  @NotNull
  @Override
  public PermissionLevel getPermissionLevel(@Nullable ImmutableStructureBean structure, @Nullable ApplicationUser user, @NotNull PermissionsStructureAccessor accessor) {
    // A null structure yields NONE without touching or filling the cache.
    if (structure == null)
      return PermissionLevel.NONE;

    maybeClear();
    PermissionLevelKey key = new PermissionLevelKey(structure.getId(), getUserKey(user));
    // The calculator receives this object as its PermissionCalculatorCache, so it can reuse cached
    // answers while computing the level.
    return myLevelCache.computeIfAbsent(key, _key -> myCalculator.getPermission(structure, user, accessor, this));
  }

  @Override
  public boolean isCreateIssueAllowedInEnabledProject(ApplicationUser user) {
    return myCreateIssueAllowedInEnabledProject.get(user);
  }

  @Override
  public Long getSingleViewableStructureId(ApplicationUser user, PermissionsStructureAccessor accessor) {
    maybeClear();
    String userKey = getUserKey(user);
    Long cached = mySingleViewableStructureId.get(userKey);
    // Non-positive ids are stored as a "no single structure" marker. For example, if the
    // calculator returns 0, then 0 is cached and null is returned, and later calls return null
    // from the cache without recomputing.
    if (cached != null)
      return cached <= 0 ? null : cached;
    long r = myCalculator.getSingleViewableStructureId(user, accessor);
    mySingleViewableStructureId.put(userKey, r);
    return r <= 0 ? null : r;
  }

  @NotNull
  @Override
  public PermissionLevel getViewPermissionLevel(StructureViewBean view, ApplicationUser user) {
    // View permission is not memoized here; every call asks the calculator, passing this cache for
    // its nested lookups.
    return myCalculator.getViewPermission(view, user, this);
  }

  @NotNull
  private static String getUserKey(ApplicationUser user) {
    // A null user and a user whose key is null both map to "", so they read and write the same
    // entries.
    String userKey = user == null ? "" : user.getKey();
    if (userKey == null)
      userKey = "";
    return userKey;
  }

  @Override
  public boolean isStructureAvailableToUser(ApplicationUser user) {
    return isAllowed(CoreAppPermissions.USE, user);
  }

  public boolean isAllowed(@NotNull StructureAppPermission permission, @Nullable ApplicationUser user) {
    UserPredicateCache cache = myPermissionCaches.get(permission);
    // Only permissions registered in the constructor are accepted; any other permission fails
    // instead of silently returning false.
    if (cache == null)
      throw new IllegalArgumentException("Unknown permission: " + permission);
    return cache.get(user);
  }

  @Override
  public boolean isAdmin(ApplicationUser user) {
    return myIsAdminCache.get(user);
  }

  @NotNull
  public static String getFilterCacheKey(ApplicationUser user, boolean overrideSecurity) {
    return getFilterCacheKey(StructureUtil.getUserKey(user), overrideSecurity);
  }

  @NotNull
  public static String getFilterCacheKey(String userKey, boolean overrideSecurity) {
    // With overrideSecurity the key is the fixed " --- " whatever the user is. For example, ("u1",
    // true) gives " --- ", ("u1", false) gives "u1", and (null, false) gives "".
    return overrideSecurity ? " --- " : userKey == null ? "" : userKey;
  }

  @Override
  protected void doClear() {
    // Covers all five maps; a new cache field must be added here and in clearUserCaches, or it
    // will survive clears.
    myLevelCache.clear();
    myPermissionCaches.values().forEach(pc -> pc.cache.clear());
    myCreateIssueAllowedInEnabledProject.cache.clear();
    mySingleViewableStructureId.clear();
    myIsAdminCache.cache.clear();
  }

  /**
   * this method clears all knowledge about permissions on all data centre nodes
   */
  @Override
  public void clearPermissions() {
    myClearPermissionCaches.execute();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    clearUserCaches(user.getKey());
  }

  public void clearUserCaches(@NotNull String userKey) {
    myLevelCache.clear(); // drops the levels of all users, not only of the given one
    // Entries are removed by the raw key, which matches the normalized key for any non-null key.
    myPermissionCaches.values().forEach(pc -> pc.cache.remove(userKey));
    myCreateIssueAllowedInEnabledProject.cache.remove(userKey);
    mySingleViewableStructureId.remove(userKey);
    myIsAdminCache.cache.remove(userKey);
  }

  /**
   * Hash-map key pairing a structure id with a user key; equals and hashCode both use the two
   * fields.
   */
  private static class PermissionLevelKey {
    private final long myStructure;
    private final String myUserKey;

    private PermissionLevelKey(long structure, String userKey) {
      myUserKey = userKey;
      myStructure = structure;
    }

    public String getUserKey() {
      return myUserKey;
    }

    public long getStructure() {
      return myStructure;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      PermissionLevelKey that = (PermissionLevelKey) o;

      if (myStructure != that.myStructure) return false;
      if (myUserKey != null ? !myUserKey.equals(that.myUserKey) : that.myUserKey != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myUserKey != null ? myUserKey.hashCode() : 0;
      // Folds the long's high and low 32 bits together, the same mix Long.hashCode uses.
      result = 31 * result + (int) (myStructure ^ (myStructure >>> 32));
      return result;
    }

    @Override
    public String toString() {
      return "(" + myStructure + "," + myUserKey + ")";
    }
  }

  /**
   * caches boolean value for user
   * the value is calculated for user using the given predicate if absent
   */
  private class UserPredicateCache {
    @NotNull
    final ConcurrentMap<String, Boolean> cache = new ConcurrentHashMap<>(USERS_INITIAL_SIZE, 0.75f, CONCURRENCY_LEVEL);
    @NotNull
    private final Predicate<ApplicationUser> myPredicate;

    public UserPredicateCache(@NotNull Predicate<ApplicationUser> predicate) {
      myPredicate = predicate;
    }

    public boolean get(ApplicationUser user) {
      maybeClear();
      // The predicate sees the actual user, but the result is stored under the normalized key, so
      // all users sharing a key get the first computed answer.
      return cache.computeIfAbsent(getUserKey(user), key -> myPredicate.test(user));
    }
  }
}
