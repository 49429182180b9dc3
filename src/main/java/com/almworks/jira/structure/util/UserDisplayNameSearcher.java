/*
 * Finds Jira users whose Crowd display name equals a given string, searching every user directory
 * and caching the resulting list per display name. A cache miss calls findUsersByDisplayName,
 * which queries each directory, skips any that fail, and turns each Crowd user into a Jira user by
 * name. Entries expire five minutes after being written by default, and clearCaches drops them
 * all.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDisplayNameSearcher implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(UserDisplayNameSearcher.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private final CrowdDirectoryService myCrowdDirectoryService;
  private final DirectoryManager myDirectoryManager;
  private final UserManager myUserManager;
  private final Cache<String, List<ApplicationUser>> myDisplayNameUserCache;

  public UserDisplayNameSearcher(CrowdDirectoryService crowdDirectoryService, DirectoryManager directoryManager, UserManager userManager, SyncToolsFactory syncToolsFactory) {
    myCrowdDirectoryService = crowdDirectoryService;
    myDirectoryManager = directoryManager;
    myUserManager = userManager;
    // The expiry is read under the given property key with a default of 300 seconds, and the size
    // limit comes from a dark feature defaulting to 10,000 entries; misses load through the
    // lambda.
    myDisplayNameUserCache = syncToolsFactory.getLocalCache("UserHelperService.displayNameCache",
      LocalCacheSettings.fromCommon(CommonCacheSettings.expireAfterWriteInSeconds("structure.userHelperService.displayNameCache.cacheExpireTime",
        TimeUnit.MINUTES.toSeconds(5))
        .maximumSize(DarkFeatures.getInteger("structure.userHelperService.displayNameCache.maxCacheSize", 10_000))),
      displayName -> findUsersByDisplayName(displayName));
  }

  /**
   * @return all users in all user directories with the given displayName
   */
  @NotNull
  public List<ApplicationUser> getUsersByDisplayName(@NotNull String displayName) {
    try {
      return myDisplayNameUserCache.get(displayName);
    } catch (Cache.LoadException e) {
      considerateLogger.warn("displayNameCache", "Cache load exception while loading users by display name", e);
      // A load failure gives an empty list, so callers cannot tell it from a name that matches
      // nobody.
      return Collections.emptyList();
    }
  }

  @NotNull
  private List<ApplicationUser> findUsersByDisplayName(@NotNull String displayName) {
    // Results from all directories are concatenated without de-duplication; Crowd users for whom
    // getUserByName returns null are dropped.
    return myCrowdDirectoryService.findAllDirectories().stream()
      .flatMap(d -> streamDirectoryUsersWithDisplayName(d.getId(), displayName))
      .map(u -> myUserManager.getUserByName(u.getName()))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  private Stream<User> streamDirectoryUsersWithDisplayName(long directoryId, String displayName) {
    try {
      // Exact match on the displayName property, starting at 0, with -1 asking Crowd for all
      // results.
      return myDirectoryManager.searchUsers(directoryId,
        new UserQuery<>(User.class,
          new TermRestriction<>(new PropertyImpl<>("displayName", String.class), displayName),
          0, -1))
        .stream();
    } catch (DirectoryNotFoundException | OperationFailedException e) {
      // A missing or failing directory contributes no users while the others are still searched.
      considerateLogger.warn("displayNameFind", "Cannot query a user directory", e);
      return Stream.empty();
    }
  }

  @Override
  public void clearCaches() {
    myDisplayNameUserCache.invalidateAll();
  }

  /**
   * Entries are keyed by display name, not by user, so nothing is evicted here; a changed display
   * name shows only after expiry or clearCaches.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  public void clearUserCaches(@NotNull String userKey) {
  }
}
