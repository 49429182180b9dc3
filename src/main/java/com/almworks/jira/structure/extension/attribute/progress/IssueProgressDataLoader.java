/*
 * Computes an IssueProgressData for each issue item by applying up to three per-issue functions
 * chosen by ProgressProvider: a required progress function and optional override and weight
 * functions. Each Number result goes through NumericFunctions.doubleOrNull, and a missing optional
 * function leaves its slot null. The superclass constructor binds the loader to the Issue class
 * and the issue item type, so getValue always receives a resolved Issue.
 */
package com.almworks.jira.structure.extension.attribute.progress;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.util.NumericFunctions;
import com.atlassian.jira.issue.Issue;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class IssueProgressDataLoader extends ItemClassAttributeLoader<Issue, IssueProgressData> {
  @NotNull
  private final Function<? super Issue, ? extends Number> myIssueProgressFunc;
  /**
   * May be null; getOverrideProgress then leaves the override slot null without calling anything.
   */
  @Nullable
  private final Function<? super Issue, ? extends Number> myIssueOverrideProgressFunc;
  @Nullable
  private final Function<? super Issue, ? extends Number> myIssueWeightFunc;

  public IssueProgressDataLoader(@NotNull Function<? super Issue, ? extends Number> issueProgressFunc,
    @Nullable Function<? super Issue, ? extends Number> issueOverrideProgressFunc,
    @Nullable Function<? super Issue, ? extends Number> issueWeightFunc,
    AttributeSpec<IssueProgressData> spec)
  {
    super(spec, Issue.class, new String[]{"com.almworks.jira.structure:type-issue"});
    myIssueProgressFunc = issueProgressFunc;
    myIssueOverrideProgressFunc = issueOverrideProgressFunc;
    myIssueWeightFunc = issueWeightFunc;
  }

  @Override
  public AttributeCachingStrategy getCachingStrategy() {
    // SHOULD marks these per-issue values as ones the framework should cache.
    return AttributeCachingStrategy.SHOULD;
  }

  @Override
  protected AttributeValue<IssueProgressData> getValue(@NotNull Issue issue, @NotNull ItemAttributeContext context) {
    // The progress function is required, so it is applied without a null check; doubleOrNull turns
    // its Number into a Double or null.
    Double selfProgress = NumericFunctions.doubleOrNull(myIssueProgressFunc.apply(issue));
    Double selfOverrideProgress = getOverrideProgress(issue);
    Double selfWeight = getWeight(issue);

    // Any slot may be null, but a value is always returned that wraps all three.
    return AttributeValue.of(new IssueProgressData(selfProgress, selfOverrideProgress, selfWeight));
  }

  private Double getWeight(Issue issue) {
    // A null weight function, as under equal weighting, gives a null weight for every issue.
    return myIssueWeightFunc != null ? NumericFunctions.doubleOrNull(myIssueWeightFunc.apply(issue)) : null;
  }

  private Double getOverrideProgress(Issue issue) {
    return myIssueOverrideProgressFunc != null ?
      NumericFunctions.doubleOrNull(myIssueOverrideProgressFunc.apply(issue)) : null;
  }
}
