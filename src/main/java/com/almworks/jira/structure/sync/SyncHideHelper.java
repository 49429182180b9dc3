/*
 * Decides whether synchronizer features apply: either a dark feature flag is on or at least one
 * sync instance row exists. The check is wrapped in a StrongLazyReference and read through get().
 */
package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.db.SyncInstanceAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.util.StrongLazyReference;

public class SyncHideHelper {
  private final StrongLazyReference<Boolean> mySyncsEnabledOrInstalled;

  public SyncHideHelper(AOHelper ao) {
    // Because || short-circuits, the database count runs only when the dark feature flag is false.
    mySyncsEnabledOrInstalled = StrongLazyReference.create(() ->
      DarkFeatures.getBoolean("structure.feature.synchronizers.enabled") ||
        ao.count(SyncInstanceAO.class) > 0);
  }

  public boolean isSyncEnabledOrInstalled() {
    return mySyncsEnabledOrInstalled.get();
  }
}
