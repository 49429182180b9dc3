/*
 * Builds effects that set the value of a text custom field, meaning any field whose type is
 * GenericTextCFType. The provider is not bound to one field: each call resolves the concrete
 * custom field from its ResolvedParameters through myFieldTypeDescriptor. Reading, writing and
 * creating the effect each resolve it that way, and the new text comes from the "value" parameter.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.TextParameter;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextCustomFieldEffectProvider extends SingleValueEffectProvider<String> {
  private final EffectProviderParameter<String> myValueParameter = addParameter(new TextParameter("value"));

  public TextCustomFieldEffectProvider(EffectProviderHelper providerHelper) {
    // The descriptor restricts this provider to custom fields of the GenericTextCFType class;
    // which one is meant is decided later from the resolved parameters.
    super(providerHelper, providerHelper.customField(GenericTextCFType.class));
  }

  @Override
  protected EffectProviderParameter<String> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected boolean isEqualToOldValue(String value, String oldValue, ResolvedParameters rp) {
    // Uses the helper's string comparison, as the summary provider does, so the same pairs of
    // strings count as unchanged for both.
    return myProviderHelper.stringsEqual(value, oldValue);
  }

  /**
   * The value is wrapped in a one-element array under the resolved field id; a null value becomes
   * an array holding null rather than an empty array.
   */
  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable String value, @NotNull ResolvedParameters rp) {
    //noinspection ConstantConditions
    iip.addCustomFieldValue(myFieldTypeDescriptor.getFieldId(rp), new String[]{value});
  }

  @Override
  protected String getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    // The current text is read through a text accessor built for the resolved custom field.
    return CustomFieldAccessors.textAccessor(myFieldTypeDescriptor.resolveCustomField(rp)).la(issue);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable String value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setTextCustomField(issue, myFieldTypeDescriptor.resolveCustomField(rp), value);
  }
}
