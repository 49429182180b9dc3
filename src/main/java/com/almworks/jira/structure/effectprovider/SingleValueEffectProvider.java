/*
 * Sets one field of one issue to the value of one parameter. A subclass supplies the value
 * parameter, reads the current value from the issue and writes a new value into the issue input
 * parameters. resolve compares the new and current values and returns a null effect when they
 * match. Otherwise it hands the provider helper the update together with an undo built from the
 * current value. Descriptions are i18n texts whose key depends on whether the value is empty.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.parameter.BooleanParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.Field;
import org.apache.commons.lang.StringUtils;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the providers that set one field of an issue to the value of one parameter.
 */
public abstract class SingleValueEffectProvider<T> extends UpdateIssueEffectProvider {
  protected final FieldTypeDescriptor myFieldTypeDescriptor;
  /**
   * Field initializers run after the superclass constructor, so this parameter follows the issue
   * parameter in resolution order.
   */
  protected final BooleanParameter mySendNotificationsParameter = addParameter(new BooleanParameter("sendNotifications"));

  protected SingleValueEffectProvider(EffectProviderHelper providerHelper, FieldTypeDescriptor fieldTypeDescriptor) {
    super(providerHelper);
    myFieldTypeDescriptor = fieldTypeDescriptor;
    // Runs after the field initializers, so a custom-field parameter comes after issue and
    // sendNotifications. Parameters that subclass fields add come later still.
    fieldTypeDescriptor.init(this);
  }

  protected abstract EffectProviderParameter<T> getValueParameter();

  protected abstract T getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp);

  protected abstract void updateIssue(@NotNull IssueInputParameters iip, @Nullable T value, @NotNull ResolvedParameters rp);

  /**
   * @return the stored effect that sets the field of the issue to the value
   */
  protected abstract StoredEffect createEffect(@NotNull Issue issue, @Nullable T value, @NotNull ResolvedParameters rp);

  /**
   * Plain equality, so a null new value against an empty field also counts as no change.
   */
  protected boolean isEqualToOldValue(T value, T oldValue, ResolvedParameters rp) {
    return Objects.equals(value, oldValue);
  }

  /**
   * By default the undo sets the field back to its current value.
   */
  protected StoredEffect createUndo(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    // The value read from the issue at this point becomes the value of the undo effect.
    return createEffect(issue, getValueFromIssue(issue, rp), rp);
  }

  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    T value = rp.get(getValueParameter());
    // Example: a value of "High" against a current "High" gives Response.value(null), which the
    // base class turns into an effect that does nothing.
    if (isEqualToOldValue(value, getValueFromIssue(issue, rp), rp)) {
      return Response.value(null);
    }
    return myProviderHelper.updateIssueEffect(myIssueParameter, mySendNotificationsParameter, myFieldTypeDescriptor, rp,
      () -> createUndo(issue, rp), iip -> updateIssue(iip, value, rp));
  }

  @Override
  protected I18nText describeEffect(ResolvedParameters rp) {
    return describe(rp, "description");
  }

  @Override
  protected I18nText describeSuccess(ResolvedParameters rp) {
    return describe(rp, "success");
  }

  private I18nText describe(ResolvedParameters rp, String purpose) {
    String value = StringUtils.trimToNull(rp.describe(getValueParameter()));
    Field field = myFieldTypeDescriptor.resolveField(rp);
    String fieldName = field == null ? "(?)" : field.getName();
    String issue = rp.describe(myIssueParameter);
    // A blank or missing value description picks the clear key (for example
    // s.ext.effect.single.clear.+success), and any other picks the set key. The packed arguments
    // are value, field name and issue, in that order, with "(?)" for an unresolved field.
    return new I18nText("s.ext.effect.single." + (value == null ? "clear" : "set") + ".+" + purpose, myProviderHelper.packParameters(value, fieldName, issue));
  }
}
