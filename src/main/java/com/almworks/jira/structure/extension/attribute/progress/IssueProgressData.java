/*
 * Immutable holder of one issue's own progress, override progress and weight, each a nullable
 * Double, as built by IssueProgressDataLoader. Value-based equals and hashCode make two holders
 * with the same three numbers equal.
 */
package com.almworks.jira.structure.extension.attribute.progress;

import com.almworks.jira.structure.api.attribute.loader.NonSensitiveInStandardMode;

import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.Nullable;

@NonSensitiveInStandardMode
public class IssueProgressData {
  @Nullable
  private final Double mySelfProgress;
  /**
   * Set from the override function when one is configured; null when the loader has none or the
   * function gave null.
   */
  @Nullable
  private final Double mySelfOverrideProgress;
  /**
   * Null under equal weighting, since the loader then has no weight function, or when the weight
   * function gives null.
   */
  @Nullable
  private final Double mySelfWeight;


  public IssueProgressData(@Nullable Double selfProgress, @Nullable Double selfOverrideProgress, @Nullable Double selfWeight) {
    mySelfProgress = selfProgress;
    mySelfOverrideProgress = selfOverrideProgress;
    mySelfWeight = selfWeight;
  }

  @Nullable
  public Double getSelfProgress() {
    return mySelfProgress;
  }

  @Nullable
  public Double getSelfOverrideProgress() {
    return mySelfOverrideProgress;
  }

  @Nullable
  public Double getSelfWeight() {
    return mySelfWeight;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    IssueProgressData that = (IssueProgressData) o;
    // Objects.equals counts two nulls as equal, so two issues with no progress data at all still
    // match.
    return Objects.equals(mySelfProgress, that.mySelfProgress) &&
      Objects.equals(mySelfOverrideProgress, that.mySelfOverrideProgress) &&
      Objects.equals(mySelfWeight, that.mySelfWeight);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mySelfProgress, mySelfOverrideProgress, mySelfWeight);
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
      .append("selfProgress", mySelfProgress)
      .append("selfOverrideProgress", mySelfOverrideProgress)
      .append("selfWeight", mySelfWeight)
      .toString();
  }
}
