/*
 * Builds effects that set an issue's summary by filling in the hooks that
 * SingleValueEffectProvider declares. The new value comes from the "summary" text parameter, and
 * the current value is read straight from the issue. The two are compared with the helper's
 * stringsEqual, and the value is written by setting the summary on IssueInputParameters.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.TextParameter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SummaryEffectProvider extends SingleValueEffectProvider<String> {

  /**
   * Initialised before the constructor body runs, so the parameter is registered on the provider
   * as soon as it exists.
   */
  private final EffectProviderParameter<String> myValueParameter = addParameter(new TextParameter("summary"));

  public SummaryEffectProvider(EffectProviderHelper providerHelper) {
    super(providerHelper, providerHelper.field("summary"));
  }

  @Override
  public EffectProviderParameter<String> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable String value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setIssueSummary(issue, value);
  }

  @Override
  protected String getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return issue.getSummary();
  }

  /**
   * Uses the helper's string comparison instead of equals, so the helper's rules decide which
   * pairs of strings count as unchanged.
   */
  @Override
  protected boolean isEqualToOldValue(String value, String oldValue, ResolvedParameters rp) {
    return myProviderHelper.stringsEqual(value, oldValue);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable String value, @NotNull ResolvedParameters rp) {
    iip.setSummary(value);
  }
}
