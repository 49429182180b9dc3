/*
 * Applies a change of one Jira field to an issue during a generator action. It looks up the field
 * by id, computes the new values with the supplied function, checks them through the subclass
 * hooks, and writes them into the issue input parameters with the supplied setter. When the
 * parameters were set it returns a localized effect description; otherwise it returns null. It
 * blocks the context when the field does not exist, when a single-value field gets several values,
 * or when a custom field has no value in the update validation result.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

abstract class GenericFieldEffect<T> extends UpdateIssueEffect {
  private final @NotNull BiFunction<Issue, Field, Collection<T>> myNewValueFu;
  private final @NotNull BiConsumer<IssueInputParameters, Collection<T>> mySetValueFu;
  private final @NotNull String myFieldId;
  /**
   * When false, more than one new value blocks the action instead of being written.
   */
  private final boolean myIsMultiple;
  private final boolean myIsCustom;
  private final String myI18nEffect;
  private final String myI18nNoField;
  protected final @NotNull FieldManager myFieldManager;

  public GenericFieldEffect(@NotNull ItemResolver itemResolver, @NotNull IssueService issueService,
      @NotNull FieldManager fieldManager, long issueId, @NotNull String fieldId,
      @NotNull BiFunction<Issue, Field, Collection<T>> newValueFu,
      @NotNull BiConsumer<IssueInputParameters, Collection<T>> setValueFu, boolean isMultiple, String i18nEffect) {
    super(itemResolver, issueService, issueId);
    myNewValueFu = newValueFu;
    mySetValueFu = setValueFu;
    myIsMultiple = isMultiple;
    myFieldManager = fieldManager;
    myFieldId = fieldId;
    myI18nEffect = i18nEffect;
    // Computed once at construction. It selects the no-field message and decides whether
    // validateResult checks the field values holder.
    myIsCustom = myFieldManager.isCustomFieldId(myFieldId);
    myI18nNoField = myIsCustom ? "s.ext.gen.grouper.issuefield.block.custom.no-field" :
        "s.ext.gen.grouper.issuefield.block.no-field";
  }

  @Override
  protected String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip,
      @NotNull StructureGenerator.EffectContext context) {
    // The field is looked up on every call, so a field removed after construction leads to a block
    // rather than a failure.
    Field field = myFieldManager.getField(myFieldId);
    if (field == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale(myI18nNoField));
    } else if (updateIssueParameters(issue, field, iip, context)) {
      return StructureUtil.getTextInCurrentUserLocale(myI18nEffect, field.getName(), issue.getKey());
    }

    return null;
  }

  /**
   * Returns true only when the setter was invoked. A null collection means there is nothing to
   * change and returns false without blocking. An empty collection goes to validateEmptyValues,
   * and a non-empty one goes to validateValues followed by the single-value check. Example: for a
   * single-value field with values {A, B}, validateValues passes, size 2 > 1 blocks with the
   * move-issue message, and false is returned.
   */
  private boolean updateIssueParameters(@NotNull Issue issue, @NotNull Field field, @NotNull IssueInputParameters iip,
      @NotNull StructureGenerator.EffectContext context) {
    Collection<T> values = myNewValueFu.apply(issue, field);
    if (values == null)
      return false;

    if (values.isEmpty()) {
      if (!validateEmptyValues(issue, context))
        return false;
    } else {
      if (!validateValues(issue, values, context))
        return false;

      // This runs after validateValues, so a subclass rejection takes effect before the size
      // check.
      if (!myIsMultiple && values.size() > 1) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.move-issue"));
        return false;
      }
    }

    mySetValueFu.accept(iip, values);

    return true;
  }

  @Override
  protected boolean validateResult(@NotNull Issue issue, @NotNull IssueService.UpdateValidationResult vr,
      @NotNull StructureGenerator.EffectContext context) {

    // This check applies to custom fields only. If validation left no entry for the field id in
    // the values holder, the update is blocked with the field name and issue key.
    if (myIsCustom && vr.getFieldValuesHolder().get(myFieldId) == null) {
      Field field = myFieldManager.getField(myFieldId);
      context.block(
          StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.no-value",
              JiraFunc.FIELD_NAME.la(field), JiraFunc.ISSUE_KEY.la(vr.getIssue()))
      );
      return false;
    }

    return true;
  }

  /**
   * Returning false from either hook stops the update without calling the setter. Any block
   * message is left to the implementation.
   */
  protected abstract boolean validateEmptyValues(@NotNull Issue issue,
      @NotNull StructureGenerator.EffectContext context);

  protected abstract boolean validateValues(@NotNull Issue issue, @NotNull Collection<T> values,
      @NotNull StructureGenerator.EffectContext context);
}
