/*
 * Static helpers that clear the caches of every enabled CachingComponent plugin module on the
 * local node, either for all data or for one user. The throttled entry point passes calls through
 * a shared ThrottledRunnable. Its enabled flag also controls the direct methods: while it is
 * disabled, the component lookup returns an empty list, so the clear methods only write their log
 * line. A failure in one component is logged and does not stop the others.
 */
package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.util.ThrottledRunnable;
import com.almworks.jira.structure.util.ThrottledRunnableImpl;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheUtil {
  private static final Logger logger = LoggerFactory.getLogger(CacheUtil.class);

  /**
   * The minimum interval handed to the throttle. It defaults to 1000 and can be overridden by a
   * dark feature, and it is read only once, when the class loads.
   */
  private static final Long CLEAR_CACHE_INTERVAL = DarkFeatures.getLong("structure.clear.cache.min.interval", 1000L);

  private static final ThrottledRunnable throttledClearCache = ThrottledRunnableImpl.throttle(CLEAR_CACHE_INTERVAL, "clear-caches", false, new Runnable() {
    @Override
    public void run() {
      clearAllStructureCaches();
    }
  });

  /**
   * This one flag turns off both the throttled clearing and the direct clearing, because
   * getCachingComponents checks it.
   */
  public static void enableClearingCaches(boolean enabled) {
    throttledClearCache.setEnabled(enabled);
  }

  public static void clearAllStructureCachesThrottled() {
    throttledClearCache.run();
  }

  /**
   * Clears caches of all enabled {@link CachingComponent} modules.
   * <p/>
   * If you are running in a cluster, this will clear caches only on the local node.
   *
   * @see #clearUserStructureCaches(ApplicationUser)
   */
  public static void clearAllStructureCaches() {
    clearStructureCaches(getCachingComponents());
  }

  /**
   * LinkageError is caught along with Exception so that one broken module cannot end the loop. The
   * info line is logged even when some components failed or the list was empty.
   */
  private static void clearStructureCaches(@NotNull Iterable<CachingComponent> cachingComponents) {
    for (CachingComponent cc : cachingComponents) {
      try {
        cc.clearCaches();
      } catch (Exception | LinkageError e) {
        logger.debug("Failed to clear Structure caches for " + cc, e);
      }
    }
    logger.info("Cleared all Structure caches" + getNodeIdString());
  }

  /**
   * Clears Structure caches for a specified user only.
   * <p/>
   * If you are running in a cluster, this will clear caches only on the local node.
   *
   * @see #clearAllStructureCaches()
   */
  public static void clearUserStructureCaches(@NotNull ApplicationUser user) {
    clearUserStructureCaches(user, getCachingComponents());
  }

  private static void clearUserStructureCaches(@NotNull ApplicationUser user,
    @NotNull Iterable<CachingComponent> cachingComponents) {
    for (CachingComponent cc : cachingComponents) {
      try {
        cc.clearUserCaches(user);
      } catch (Exception | LinkageError e) {
        logger.debug("Failed to clear Structure caches for user " + user + " " + cc, e);
      }
    }
    logger.info("Cleared Structure caches for user " + user + getNodeIdString());
  }

  @NotNull
  private static List<CachingComponent> getCachingComponents() {
    // Caching is disabled, so no component is returned and nothing is cleared.
    if (!throttledClearCache.isEnabled())
      return Collections.emptyList();
    try {
      return JiraComponents.getPluginAccessor().getEnabledModulesByClass(CachingComponent.class);
    } catch (Exception | LinkageError e) { // plugin framework lookup may fail with exceptions or linkage errors
      // With debug logging on, the full stack trace is logged; otherwise only a one-line warning
      // containing the exception text is written.
      if (logger.isDebugEnabled()) {
        logger.debug("problem retrieving CachingComponent instances, cannot clear Structure caches", e);
      } else {
        logger.warn("cannot clear Structure caches: " + e);
      }
      return Collections.emptyList();
    }
  }

  private static String getNodeIdString() {
    // A null node id becomes an empty string. On Data Center the suffix reads, for example, " on
    // node n1"; otherwise it is empty.
    String nodeId = CommonUtil.nodeId() == null ? "" : CommonUtil.nodeId();
    return CommonUtil.isDataCenter() ? " on node " + nodeId : "";
  }
}
