/*
 * Derives the plain numeric progress attribute from the weighted progress pair attribute with the
 * same parameters, keeping only valid fractions.
 */
package com.almworks.jira.structure.extension.attribute.progress;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;

import org.jetbrains.annotations.NotNull;

final class ProgressLoader extends SimpleDerivedAttributeLoader<Number, WeightedProgressPair> {
  public ProgressLoader(AttributeSpec<Number> spec) {
    // The dependency reuses this spec's params map with the weighted-pair format, so the same
    // basedOn and weightBy settings reach getAggregateLoader.
    super(spec, new AttributeSpec<>("progress", ProgressProvider.WEIGHT_PROGRESS_FORMAT, spec.getParamsMap()));
  }

  @Override
  protected Number getValue(@NotNull WeightedProgressPair value, DerivedAttributeContext context) {
    Double progress = value.getProgress();
    // Only a value in [0, 1] passes; null, NaN or, for example, 1.2 become null instead of being
    // clamped.
    return progress != null && !progress.isNaN() && progress >= 0. && progress <= 1. ? progress : null;
  }
}
