/*
 * Tells multi-row loaders apart from others with an instanceof test: a loader counts as multi-row
 * if it is an aggregate, propagate or scanning loader.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeLoader;

class AttributeImplUtil {
  private AttributeImplUtil() {}

  /**
   * A multi-row loader calculates a row's value from the values of other rows.
   */
  static boolean isMultiRowLoader(AttributeLoader<?> loader) {
    // A loader that implements more than one of these interfaces still yields true, and any other
    // loader yields false.
    return loader instanceof AggregateAttributeLoader || loader instanceof PropagateAttributeLoader
      || loader instanceof ScanningAttributeLoader;
  }
}
