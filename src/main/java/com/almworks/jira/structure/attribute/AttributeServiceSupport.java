/*
 * Holds the shared parts of attribute value caching: a ValueCacheManager built lazily, a
 * ValueCacheObserver, and an AttributeLoadingProtector registered as the observer's listener. The
 * manager is created on the first getValueCacheManager call, using whatever CacheEnv is set at
 * that moment, so setEnv has to run before that call. Starting and stopping the component starts
 * and stops the static UndefinedCachedValueCache instance, and clearCaches clears only that static
 * cache.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

public class AttributeServiceSupport extends LifecycleAwareComponent implements CachingComponent {
  private final StrongLazyReference<ValueCacheManager> myValueCacheManager;
  private final AttributeLoadingProtector myAttributeLoadingProtector;
  private final AttributePerformanceTracker myPerformanceTracker;
  private final ValueCacheObserver myValueCacheObserver;
  /**
   * Defaults to the production environment. The lazy manager factory reads this field when it
   * runs, not when the constructor runs.
   */
  private CacheEnv myEnv = new CacheEnv.ProductionEnv();

  public AttributeServiceSupport(RowManager rowManager, ItemTracker itemTracker,
    ItemResolver itemResolver, ForestService forestService, SyncToolsFactory syncToolsFactory,
    AttributeProcessRegistry attributeProcessRegistry,
    AttributePerformanceTracker performanceTracker)
  {
    myPerformanceTracker = performanceTracker;
    myValueCacheObserver = new ValueCacheObserver();
    // The lambda reads the field, not a copy of it, so an environment replaced through setEnv
    // before first access is the one the manager receives.
    myValueCacheManager = StrongLazyReference.create(() -> new ValueCacheManager(myEnv,
      itemTracker, itemResolver, forestService, rowManager, performanceTracker, syncToolsFactory, attributeProcessRegistry,
      myValueCacheObserver));
    myAttributeLoadingProtector = new AttributeLoadingProtector(performanceTracker);
    // The protector is registered before any manager exists, so it is already listening when the
    // observer is first passed to a manager.
    myValueCacheObserver.addListener(myAttributeLoadingProtector);
  }

  @Override
  protected void startComponent() {
    UndefinedCachedValueCache.startInstance(myPerformanceTracker);
  }

  @Override
  protected void stopComponent() {
    UndefinedCachedValueCache.stopInstance();
  }

  @Override
  public void clearCaches() {
    UndefinedCachedValueCache.clear();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {}

  public CacheEnv getEnv() {
    return myEnv;
  }

  void setEnv(CacheEnv env) {
    // A manager that is already built holds the old environment, so a later swap would leave the
    // two out of step; the exception stops that.
    if (myValueCacheManager.getIfPresent() != null) throw new IllegalStateException("cache already initialized");
    myEnv = env;
  }

  public ValueCacheManager getValueCacheManager() {
    return myValueCacheManager.get();
  }

  /**
   * Returns null while the manager has not been built, and does not trigger its creation.
   */
  public ValueCacheManager getValueCacheManagerIfPresent()  {
    return myValueCacheManager.getIfPresent();
  }

  public ValueCacheObserver getValueCacheObserver() {
    return myValueCacheObserver;
  }

  public AttributeLoadingProtector getAttributeLoadingProtector() {
    return myAttributeLoadingProtector;
  }
}
