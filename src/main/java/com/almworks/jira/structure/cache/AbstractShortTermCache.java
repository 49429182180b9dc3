package com.almworks.jira.structure.cache;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;

/**
 * A cache whose whole content lives only for a short term: the first read after the term has
 * passed clears it, so stale answers are kept for at most one term.
 */
public abstract class AbstractShortTermCache implements CachingComponent {
  private static final long TERM = DarkFeatures.getLong("structure.cache.shortTerm.millis", 10_000L);

  private volatile long myClearTime = System.currentTimeMillis();

  /**
   * Called before reading the cache.
   */
  protected void maybeClear() {
    if (System.currentTimeMillis() - myClearTime > TERM) {
      clear();
    }
  }

  public void clear() {
    myClearTime = System.currentTimeMillis();
    doClear();
  }

  @Override
  public void clearCaches() {
    clear();
  }

  protected abstract void doClear();
}
