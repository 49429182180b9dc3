/*
 * Keeps the array size limit, read lazily from the dark feature "structure.expr.arraySizeLimit"
 * with default 1000*100 = 100000. stopComponent installs a fresh lazy reference, so the next read
 * fetches the setting again.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.util.StrongLazyReference;

import java.util.function.Supplier;

public class ExprConstraints extends LifecycleAwareComponent {
  /**
   * volatile so readers on other threads see the supplier replaced in stopComponent.
   */
  public static volatile Supplier<Integer> ARRAY_SIZE_LIMIT = getSizeLimitRef();

  private static StrongLazyReference<Integer> getSizeLimitRef() {
    return StrongLazyReference.create(
      () -> DarkFeatures.getInteger("structure.expr.arraySizeLimit", 1000*100));
  }

  @Override
  public void stopComponent() throws Exception {
    ARRAY_SIZE_LIMIT = getSizeLimitRef();
  }
}
