package com.almworks.structure.commons.platform;

/**
 * Settings of a cache of this node only: the common settings and the number of threads expected to
 * write it at once.
 */
public class LocalCacheSettings<K, V> {
  final CommonCacheSettings myCommon;
  final int myConcurrencyLevel;

  private LocalCacheSettings(CommonCacheSettings common, int concurrencyLevel) {
    myCommon = common;
    myConcurrencyLevel = concurrencyLevel;
  }

  public static <K, V> LocalCacheSettings<K, V> fromCommon(CommonCacheSettings common) {
    return new LocalCacheSettings<>(common, 4);
  }

  public LocalCacheSettings<K, V> concurrencyLevel(int concurrencyLevel) {
    return new LocalCacheSettings<>(myCommon, concurrencyLevel);
  }
}
