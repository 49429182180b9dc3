/*
 * Builds grouper action handlers that answer a drag of an issue row from one group to another by
 * scheduling an effect that edits one field of the issue. Each handler turns the rows of the group
 * left and the group entered into value ids. It then computes the new field values: for a
 * multi-valued field, the current ids minus the one left plus the one entered; otherwise just the
 * entered id, or nothing. Fix and affected versions go through a version effect that resolves ids
 * back to versions, and other fields go through a generic effect that writes value strings.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.field.FieldInformationProvider;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.version.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Action handlers of groupers that move an issue between groups by changing the field it is
 * grouped by, through an effect that edits the issue. For a field with several values, the value
 * of the group left is replaced with that of the group entered; for a single value, the value is
 * set.
 */
public class EffectBasedIssueMovers {
  /**
   * Shared by every mover this object creates; the resolver is handed to both kinds of effect and
   * also turns version ids back into versions.
   */
  private final ItemResolver myItemResolver;
  private final IssueService myIssueService;
  private final FieldManager myFieldManager;

  public EffectBasedIssueMovers(ItemResolver itemResolver, IssueService issueService, FieldManager fieldManager) {
    myItemResolver = itemResolver;
    myIssueService = issueService;
    myFieldManager = fieldManager;
  }

  /**
   * Moves issues between sprints: the sprint field is set to the sprint of the group entered.
   */
  @NotNull
  public ActionHandler.GrouperActionHandler getSprintMover(@NotNull CustomField sprintField) {
    // The sprint field is treated as single-valued, so newValues ignores the current sprints and
    // keeps only the entered one. A move into the no-sprint group yields no values at all.
    return new FieldMover(sprintField.getId(), SprintGrouper.NO_SPRINT, false);
  }

  /**
   * @return the mover for the field, or null if groups of the field cannot be changed this way
   */
  @Nullable
  public ActionHandler.GrouperActionHandler getFieldMover(@NotNull String fieldId, @NotNull ItemIdentity emptyGroup, boolean multiple) {
    // Only the two version fields and custom fields get a mover; for any other field the caller
    // receives null.
    if ("fixVersions".equals(fieldId) || "versions".equals(fieldId) || myFieldManager.isCustomFieldId(fieldId)) {
      return new FieldMover(fieldId, emptyGroup, multiple);
    }
    return null;
  }

  /**
   * Holds no state between moves; everything a move needs is captured by the lambdas passed to its
   * effect.
   */
  private class FieldMover implements ActionHandler.GrouperActionHandler {
    private final String myFieldId;
    private final ItemIdentity myEmptyGroup;
    /**
     * Chooses between replacing one value among several and overwriting with a single value; see
     * newValues.
     */
    private final boolean myMultiple;

    FieldMover(String fieldId, ItemIdentity emptyGroup, boolean multiple) {
      myFieldId = fieldId;
      myEmptyGroup = emptyGroup;
      myMultiple = multiple;
    }

    @Override
    public void moveGroupedItem(@NotNull StructureRow row, @Nullable StructureRow from, @Nullable StructureRow to,
      @NotNull StructureGenerator.HandlingContext context)
    {
      Issue issue = CoreIdentities.isIssue(row.getItemId()) ? row.getItem(Issue.class) : null;
      // A null id leaves the effect nothing to address the issue by, so such a row is treated like
      // a non-issue.
      if (issue == null || issue.getId() == null) {
        context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.not-an-issue"));
        return;
      }
      // Only the group ids are taken here; the issue's current values are read by the lambdas
      // below from the issue the effect hands them.
      String fromValue = valueOf(from);
      String toValue = valueOf(to);
      if (isVersionField()) {
        // Reading and writing are paired per field: fixVersions uses the fix-version getter and
        // setter, and versions uses the affected-version ones.
        Function<Issue, Collection<Version>> current = "fixVersions".equals(myFieldId) ? Issue::getFixVersions : Issue::getAffectedVersions;
        BiConsumer<IssueInputParameters, Collection<Version>> set = (iip, versions) -> {
          Long[] ids = versions.stream().map(Version::getId).toArray(Long[]::new);
          if ("fixVersions".equals(myFieldId)) iip.setFixVersionIds(ids);
          else iip.setAffectedVersionIds(ids);
        };
        // The new list is first built as strings: the current version ids, minus the left group's
        // id, plus the entered one. Each id is then parsed as a long and resolved to a Version.
        // Example with several values allowed: current 10,11, from 10, to 12 gives 11,12, which
        // resolves to two versions.
        context.effect(new VersionFieldEffect(myItemResolver, myIssueService, myFieldManager, issue.getId(), myFieldId, true, current, set,
          (i, field) -> newValues(versionIds(current.apply(i)), fromValue, toValue).stream()
            .map(id -> myItemResolver.resolveItem(CoreIdentities.version(Long.parseLong(id)), Version.class))
            .collect(Collectors.toList())), null);
        // Returning here keeps the generic effect below from also being scheduled for a version
        // field.
        return;
      }
      // Other fields are written as one custom field parameter holding all value strings, with the
      // field id used as the parameter key.
      context.effect(new GenericFieldEffect<String>(myItemResolver, myIssueService, myFieldManager, issue.getId(), myFieldId,
        (i, field) -> newValues(currentValues(i), fromValue, toValue),
        (iip, values) -> iip.addCustomFieldValue(myFieldId, values.toArray(new String[0])), myMultiple,
        "s.ext.gen.grouper.issuefield.effect.custom")
      {
        // Both validation hooks accept anything, including the empty list produced when the issue
        // moves to the empty group, so the effect applies whatever newValues returned.
        @Override
        protected boolean validateEmptyValues(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
          return true;
        }

        @Override
        protected boolean validateValues(@NotNull Issue issue, @NotNull Collection<String> values, @NotNull StructureGenerator.EffectContext context) {
          return true;
        }
      }, null);
    }

    @Override
    public void reorderGroup(@NotNull StructureRow group, @NotNull StructurePosition from, @NotNull StructurePosition to,
      @NotNull StructureGenerator.HandlingContext context)
    {
      // No field change maps to reordering, so every such request is blocked with a message
      // suggesting manual adjustment.
      context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.grouper.issuefield.block.reorder-not-supported"));
    }

    private boolean isVersionField() {
      return "fixVersions".equals(myFieldId) || "versions".equals(myFieldId);
    }

    /**
     * @return the id of the value of the group row, or null for no group or the empty one
     */
    @Nullable
    private String valueOf(@Nullable StructureRow group) {
      // A missing row and the empty group both map to null, so newValues neither removes nor adds
      // a value for that side.
      if (group == null || group.getItemId().equals(myEmptyGroup)) return null;
      ItemIdentity itemId = group.getItemId();
      // Long ids become decimal strings so that they compare equal to the ids produced by
      // currentValues and versionIds.
      return itemId.isLongId() ? String.valueOf(itemId.getLongId()) : itemId.getStringId();
    }

    private List<String> currentValues(Issue issue) {
      // A single-valued field needs no current values, because newValues replaces them entirely.
      if (!myMultiple) return Collections.emptyList();
      // Only custom fields are read here; for any other field the current list is empty, so a
      // multi-valued move sets just the entered value.
      Object value = myFieldManager.getField(myFieldId) instanceof CustomField ? ((CustomField) myFieldManager.getField(myFieldId)).getValue(issue) : null;
      Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.emptyList();
      List<String> r = new ArrayList<>();
      for (Object v : values) {
        // Each raw value is mapped to an item identity, and values that do not map to one are
        // skipped.
        Object id = FieldInformationProvider.toExtendedValue(v);
        if (id instanceof ItemIdentity) r.add(((ItemIdentity) id).isLongId() ? String.valueOf(((ItemIdentity) id).getLongId()) : ((ItemIdentity) id).getStringId());
      }
      return r;
    }

    private List<String> newValues(List<String> current, @Nullable String from, @Nullable String to) {
      // For a single value, a move to the empty group yields an empty list; otherwise the result
      // is just the entered id.
      if (!myMultiple) return to == null ? Collections.emptyList() : Collections.singletonList(to);
      // A LinkedHashSet keeps the issue's value order and drops duplicates. Example: current
      // a,b,c, from b, to d gives a,c,d; with to a instead, the result is a,c, since a is already
      // present.
      Set<String> values = new LinkedHashSet<>(current);
      if (from != null) values.remove(from);
      if (to != null) values.add(to);
      return new ArrayList<>(values);
    }

    private List<String> versionIds(Collection<Version> versions) {
      // A null collection counts as no versions.
      return versions == null ? Collections.emptyList() : versions.stream().map(v -> String.valueOf(v.getId())).collect(Collectors.toList());
    }
  }
}
