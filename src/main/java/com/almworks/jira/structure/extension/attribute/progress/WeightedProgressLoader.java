/*
 * Computes a row's aggregate progress and weight from its children's WeightedProgressPair values
 * and the row's own IssueProgressData, which is read as a dependency attribute. Children with both
 * progress and weight add progress×weight. Children with progress but no weight count at the
 * average weight of the weighted children, or 1.0 when there are none. The row's own progress
 * joins the sums only in INCLUDE_SELF_IF_PROGRESS_EXISTS mode. The result is the weighted mean
 * clamped to [0, 1], unless an override progress exists or the row is a leaf, and the weight
 * returned is what the parent aggregates next.
 */
package com.almworks.jira.structure.extension.attribute.progress;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractAggregateLoader;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import static com.almworks.jira.structure.api.item.CoreIdentities.isAutomation;
import static com.almworks.jira.structure.api.util.NumericFunctions.nonNegativeDouble;
import static com.almworks.jira.structure.api.util.NumericFunctions.nonNegativeDoubleAddOrNull;
import static java.lang.Math.max;
import static java.lang.Math.min;

final class WeightedProgressLoader extends AbstractAggregateLoader<WeightedProgressPair> {

  private final AttributeSpec<IssueProgressData> myDependency;

  @NotNull
  private final IncludeSelfMode myIncludeSelfMode;
  private final boolean myNullIssueProgressIsZero;


  public WeightedProgressLoader(@NotNull IncludeSelfMode includeSelfMode, boolean nullIssueProgressIsZero,
      AttributeSpec<WeightedProgressPair> spec) {
    super(spec);
    myIncludeSelfMode = includeSelfMode;
    myNullIssueProgressIsZero = nullIssueProgressIsZero;
    // The dependency reuses this spec's parameter map, so issue progress data is computed under
    // the same parameters as the aggregate.
    myDependency = new AttributeSpec<>("progress", ProgressProvider.ISSUE_PROGRESS_DATA, spec.getParamsMap());
  }

  /**
   * Tolerance for treating a weight total as zero and for snapping near-zero progress to exactly
   * 0.
   */
  private static final double EPS = 1E-5;

  @Override
  public AttributeValue<WeightedProgressPair> loadValue(@NotNull List<AttributeValue<WeightedProgressPair>> childrenValues,
      @NotNull AggregateAttributeContext context)
  {
    // Automation rows get no progress at all, not even a zero.
    if (isAutomation(context.getRow().getItemId())) {
      return AttributeValue.undefined();
    }

    IssueProgressData issueData = context.getDependencyValue(myDependency);

    Double selfProgress = issueData == null ? null : issueData.getSelfProgress();
    Double selfOverrideProgress = issueData == null ? null : issueData.getSelfOverrideProgress();
    // Null-as-zero only takes effect when the row has issue data; without it, children lacking
    // progress are simply skipped.
    boolean nullProgressIsZero = (issueData != null) && myNullIssueProgressIsZero;

    boolean isLeaf = childrenValues.isEmpty();

    Double sumProgress = null;
    Double sumWeight = null;
    Double unweightedSumProgress = null;
    int numUnweighted = 0;
    int numWeighted = 0;
    // Null values and null pairs are ignored. Under null-as-zero, a child without progress still
    // adds its weight, or a unit to the unweighted count, but adds nothing to the progress sum,
    // which pulls the mean down.
    for (AttributeValue<WeightedProgressPair> childValue : childrenValues) {
      if (childValue == null) continue;
      WeightedProgressPair child = childValue.getValue();
      if (child == null) continue;
      Double cp = child.getProgress();
      Double cw = child.getWeight();
      if (cp != null && cw != null) {
        sumProgress = nonNegativeDoubleAddOrNull(sumProgress, nonNegativeDouble(cp) * nonNegativeDouble(cw));
        sumWeight = nonNegativeDoubleAddOrNull(sumWeight, cw);
        numWeighted++;
      } else if (cp != null) {
        unweightedSumProgress = nonNegativeDoubleAddOrNull(unweightedSumProgress, cp);
        numUnweighted++;
      } else if (nullProgressIsZero && cw != null) {
        sumWeight = nonNegativeDoubleAddOrNull(sumWeight, cw);
        numWeighted++;
      } else if (nullProgressIsZero) {
        numUnweighted++;
      }
    }

    Double selfWeight = issueData == null ? null : issueData.getSelfWeight();

    double avgWeight;
    boolean sumWeightIsReal;
    // Example: children (0.5, w2), (1.0, w4) and (0.2, no weight) give sumProgress 5, sumWeight 6
    // and avgWeight 3. The unweighted child then adds 0.6 and 3, so the progress is 5.6/9 ≈ 0.622.
    if (numWeighted > 0 && sumWeight != null) {
      avgWeight = sumWeight / numWeighted;
      sumWeightIsReal = true;
    } else {
      avgWeight = 1.0;
      sumWeightIsReal = false;
    }

    if (numUnweighted > 0) {
      if (unweightedSumProgress != null) {
        // children without weight count with the average weight of the weighted ones
        sumProgress = nonNegativeDoubleAddOrNull(sumProgress, avgWeight * unweightedSumProgress);
      }
      // Weight is added for every unweighted child, including those counted only by the
      // null-as-zero rule, whose progress sum stays null.
      sumWeight = nonNegativeDoubleAddOrNull(sumWeight, avgWeight * numUnweighted);
    }

    // In other modes the row's own progress never enters the average.
    if (myIncludeSelfMode == IncludeSelfMode.INCLUDE_SELF_IF_PROGRESS_EXISTS) {
      if (selfProgress != null) {
        if (selfWeight != null) {
          sumProgress = nonNegativeDoubleAddOrNull(sumProgress, selfProgress * selfWeight);
          sumWeight = nonNegativeDoubleAddOrNull(sumWeight, selfWeight);
        } else {
          sumProgress = nonNegativeDoubleAddOrNull(sumProgress, selfProgress * avgWeight);
          sumWeight = nonNegativeDoubleAddOrNull(sumWeight, avgWeight);
        }
      }
    }

    Double resultWeight;
    if(isLeaf) {
      resultWeight = selfWeight;
    } else {
      // sumWeight here already includes the average-weight shares of unweighted children and any
      // self contribution added above.
      if(myIncludeSelfMode == IncludeSelfMode.INCLUDE_WEIGHT_ONLY_IF_EXISTS)
        resultWeight = sumWeightIsReal ? nonNegativeDoubleAddOrNull(sumWeight, selfWeight) :
          selfWeight;
      else if(sumWeightIsReal)
        resultWeight = sumWeight;
      else resultWeight = null; // None of row's children has weight
    }

    WeightedProgressPair result;
    // An override progress wins for leaves and parents alike, discarding the computed average.
    if (selfOverrideProgress != null) {
      result = WeightedProgressPair.of(selfOverrideProgress, resultWeight);
    } else if (isLeaf) {
      result = WeightedProgressPair.of(
        selfProgress == null && nullProgressIsZero ? Double.valueOf(0.0) : selfProgress,
          resultWeight);
    } else {
      // With no contributing child, the progress is 0 under null-as-zero and undefined otherwise.
      if (sumProgress == null || sumWeight == null) {
        result = WeightedProgressPair.of(
          nullProgressIsZero ? 0.0 : null,
            resultWeight);
      } else {
        // A near-zero weight total yields 0 instead of dividing by almost nothing.
        double progress = sumWeight > EPS
          ? min(max(sumProgress / sumWeight, 0.0), 1.0)
          : 0.0;
        progress = Math.abs(progress) < EPS ? 0.0 : progress;
        result = WeightedProgressPair.of(progress, resultWeight);
      }
    }
    return AttributeValue.of(result);
  }

  @Override
  public Set<AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myDependency);
  }
}
