/*
 * These are the setters a changeSubscription consumer calls to change a subscription's forest,
 * attributes and rows within a single step.
 */
package com.almworks.jira.structure.api.attribute.subscription;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.forest.ForestSpec;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * A change of a subscription, see {@link AttributeSubscription#changeSubscription}.
 */
public interface AttributeSubscriptionPatch {
  void setForest(@Nullable ForestSpec forest);

  void setAttributes(@Nullable Collection<? extends AttributeSpec<?>> attributes);

  void setRows(@Nullable LongList rows);
}
