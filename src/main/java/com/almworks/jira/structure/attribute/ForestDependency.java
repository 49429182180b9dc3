/*
 * Classifies an attribute loader by how its values depend on the forest. getType returns null for
 * loaders that are not row loaders. The whole-forest flag is checked before the loader kind, so
 * any row loader reporting whole-forest dependence maps to WHOLE_FOREST. A row loader of an
 * unrecognised kind fails the assertion, or yields null when assertions are off.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.RowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;

import org.jetbrains.annotations.Nullable;

public enum ForestDependency {
  SINGLE_ROW,
  AGGREGATE,
  PROPAGATE,
  SCANNING,
  WHOLE_FOREST;

  @Nullable
  public static ForestDependency getType(AttributeLoader<?> loader) {
    if (!(loader instanceof RowAttributeLoader))
      return null;

    if (((RowAttributeLoader) loader).isWholeForestDependent())
      return WHOLE_FOREST;

    if (loader instanceof SingleRowAttributeLoader)
      return SINGLE_ROW;

    if (loader instanceof AggregateAttributeLoader)
      return AGGREGATE;

    if (loader instanceof PropagateAttributeLoader) {
      return PROPAGATE;
    }

    if (loader instanceof ScanningAttributeLoader) {
      return SCANNING;
    }

    assert false : loader;
    return null;
  }
}
