/*
 * Looks up an issue's status id in a map of configured percents and returns the percent as a
 * fraction in [0, 1]. A null issue, an issue without a status object, or a status missing from the
 * map gives null. Equality and hash follow the map, so functions built from equal maps are equal.
 */
package com.almworks.jira.structure.extension.attribute.progress;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

final class StatusMapProgressFunction implements Function<Issue, Double> {
  @NotNull
  private final Map<String, Integer> myStatusHistMap;

  public StatusMapProgressFunction(@NotNull Map<String, Integer> statusHistMap) {
    myStatusHistMap = statusHistMap;
  }

  @Override
  public Double apply(@Nullable Issue issue) {
    if (issue == null) return null;
    final Status statusObject = issue.getStatusObject();
    if (statusObject != null) {
      final String statusId = statusObject.getId();
      final Integer percent = myStatusHistMap.get(statusId);
      if (percent != null) {
        // Percents are scaled and clamped: 50 gives 0.5, 120 gives 1.0 and -10 gives 0.0.
        return Math.min(Math.max(0.01 * percent, 0.), 1.);
      }
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StatusMapProgressFunction that = (StatusMapProgressFunction) o;

    if (!myStatusHistMap.equals(that.myStatusHistMap)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return myStatusHistMap.hashCode();
  }
}
