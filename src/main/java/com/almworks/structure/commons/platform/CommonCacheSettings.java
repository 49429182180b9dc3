package com.almworks.structure.commons.platform;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;

import java.util.concurrent.TimeUnit;

/**
 * How long entries stay in a cache and how many there may be. The times are read, in seconds,
 * from the dark feature named by the caller, with a default for each kind of cache.
 */
public class CommonCacheSettings {
  private static final long SLOW = TimeUnit.HOURS.toSeconds(1);
  private static final long MODERATE = TimeUnit.MINUTES.toSeconds(10);
  private static final long FAST = TimeUnit.MINUTES.toSeconds(1);

  final long myExpireSeconds;
  final boolean myAfterWrite;
  final long myMaximumSize;

  private CommonCacheSettings(long expireSeconds, boolean afterWrite, long maximumSize) {
    myExpireSeconds = expireSeconds;
    myAfterWrite = afterWrite;
    myMaximumSize = maximumSize;
  }

  /**
   * Entries expire after this long unread.
   */
  public static CommonCacheSettings expireAfterAccessInSeconds(String featureKey, long defaultSeconds) {
    return new CommonCacheSettings(DarkFeatures.getLong(featureKey, defaultSeconds), false, -1);
  }

  /**
   * Entries expire this long after they were loaded.
   */
  public static CommonCacheSettings expireAfterWriteInSeconds(String featureKey, long defaultSeconds) {
    return new CommonCacheSettings(DarkFeatures.getLong(featureKey, defaultSeconds), true, -1);
  }

  public static CommonCacheSettings slowlyExpiring(String featureKey) {
    return expireAfterAccessInSeconds(featureKey, SLOW);
  }

  public static CommonCacheSettings moderatelyExpiring(String featureKey) {
    return expireAfterAccessInSeconds(featureKey, MODERATE);
  }

  public static CommonCacheSettings fastExpiring(String featureKey) {
    return expireAfterAccessInSeconds(featureKey, FAST);
  }

  public CommonCacheSettings maximumSize(long maximumSize) {
    return new CommonCacheSettings(myExpireSeconds, myAfterWrite, maximumSize);
  }
}
