/*
 * Exposes agile sprints as Structure items. Sprint-type identities with a numeric id are resolved
 * through the GreenHopper integration's sprint services, and visibility is re-checked by fetching
 * the same sprint on behalf of a user. getField maps lowercase field names onto sprint attributes
 * for expressions, turning dates into epoch milliseconds. Sorting follows the sprint sequence.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.atlassian.jira.user.ApplicationUser;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SprintItemType implements StructureItemType<Sprint>, ExprEnabledStructureItemType<Sprint> {
  private final GreenHopperIntegration myIntegration;

  public SprintItemType(GreenHopperIntegration integration) {
    myIntegration = integration;
  }

  @Nullable
  @Override
  public Sprint accessItem(@NotNull ItemIdentity itemId) {
    // Identities of another type, or with a string id, resolve to null and never reach the sprint
    // service.
    if (!"com.almworks.jira.structure:type-sprint".equals(itemId.getItemType()) || !itemId.isLongId())
      return null;
    return myIntegration.getSprintServicesWrapper().getSprint(itemId.getLongId());
  }

  @Override
  public boolean isVisible(@NotNull Sprint sprint, @Nullable ApplicationUser user) {
    // A sprint is visible exactly when the user-scoped lookup returns it; accessItem fetches
    // without a user, so the two checks can disagree.
    return myIntegration.getSprintServicesWrapper().getSprint(user, sprint.getSprintId()) != null;
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Sprint sprint, @NotNull String field, ExprFieldContext context) {
    switch (field) {
    case "name":
      return ExprValue.of(sprint.getName());
    case "startdate":
      return ExprValue.of(getMillis(sprint.getStartDateTime()));
    case "enddate":
      return ExprValue.of(getMillis(sprint.getEndDateTime()));
    case "completedate":
      return ExprValue.of(getMillis(sprint.getCompleteDateTime()));
    case "state":
      return ExprValue.of(sprint.getState().name());
    case "sequence":
      return ExprValue.of(sprint.getSequence());
    case "goal":
      return ExprValue.of(sprint.getGoal());
    // Both names return the same board id, so either spelling works in expressions.
    case "originboardid":
    case "rapidviewid":
      return ExprValue.of(sprint.getRapidViewId());
    // Unknown field names yield UNDEFINED rather than an error.
    default:
      return SpecialExprValue.UNDEFINED;
    }
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Sprint sprint) {
    return sprint.getName();
  }

  @NotNull
  @Override
  public ComparableTuple getOrder(@NotNull Sprint item) {
    Long seq = item.getSequence();
    // Sprints without a sequence get NIL instead of a one-element tuple.
    return seq == null ? ComparableTuple.NIL : ComparableTuple.of(seq);
  }

  @Nullable
  private static Long getMillis(@Nullable ZonedDateTime dateTime) {
    // A null date passes through as null; otherwise the instant becomes epoch milliseconds, so one
    // second after the epoch gives 1000.
    return dateTime == null ? null : dateTime.toInstant().toEpochMilli();
  }
}
