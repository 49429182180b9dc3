/*
 * Resolves a stored effect against one issue. Every registered parameter is resolved from the
 * effect into a ResolvedParameters, the issue is read from them and the effect is described. The
 * subclass works out the actual change only when no parameter failed. Subclasses share the
 * parameter list through addParameter. Parameter errors and subclass errors end in the same kind
 * of error response, which still carries the description and the affected issue.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.parameter.AbstractParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the providers whose effects change one issue, given by the "issue" parameter. The
 * parameters are resolved in the order they were added.
 */
public abstract class UpdateIssueEffectProvider implements EffectProvider {
  /**
   * Used when the subclass reports no change, so a valid response always carries a non-null
   * effect.
   */
  private static final Effect NO_CHANGE = () -> {};

  private final List<EffectProviderParameter<?>> myParameters = new ArrayList<>();
  protected final EffectProviderHelper myProviderHelper;
  protected final EffectProviderParameter<Issue> myIssueParameter;

  protected UpdateIssueEffectProvider(EffectProviderHelper providerHelper) {
    myProviderHelper = providerHelper;
    // Added in the constructor, so the issue parameter is first in the list, ahead of every
    // subclass parameter.
    myIssueParameter = addParameter(new IssueParameter(providerHelper));
  }

  /**
   * Returns its argument so that a subclass can register a parameter and keep it in the same field
   * initializer.
   */
  protected <P extends EffectProviderParameter<?>> P addParameter(P parameter) {
    myParameters.add(parameter);
    return parameter;
  }

  /**
   * @return the effect on the issue; a null value if the issue need not change
   */
  protected abstract Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters rp);

  protected abstract I18nText describeEffect(ResolvedParameters rp);

  /**
   * @return the text shown once the effect is applied
   */
  protected abstract I18nText describeSuccess(ResolvedParameters rp);

  @NotNull
  @Override
  public EffectResponse resolve(@NotNull StoredEffect effect) {
    ResolvedParameters rp = new ResolvedParameters(effect);
    // The issue and the description below are computed even when an error comes back here. That
    // way error responses still name the item and describe the effect.
    I18nText error = rp.resolveAllAndGetFirstError(myParameters);
    Issue issue = rp.get(myIssueParameter);
    // An issue that failed to resolve gives an empty list of affected items rather than a null
    // entry.
    List<ItemIdentity> affectedItems = issue == null ? Collections.emptyList() : Collections.singletonList(CoreIdentities.issue(issue));
    I18nText description = describeEffect(rp);
    if (error == null) {
      // With no error, the issue parameter resolved, and its resolve never succeeds with a null
      // issue, so the argument here is not null.
      Response<Effect> response = resolve(issue, rp);
      if (!response.isError()) {
        Effect result = response.getValue();
        return EffectResponse.valid(description, affectedItems, result == null ? NO_CHANGE : result);
      }
      error = response.getError();
    }
    return EffectResponse.error(description, error, affectedItems);
  }

  private static class IssueParameter extends AbstractParameter<Issue> {
    private final EffectProviderHelper myHelper;

    IssueParameter(EffectProviderHelper helper) {
      super("issue");
      myHelper = helper;
    }

    @Override
    public Response<Issue> resolve(StoredEffect effect) {
      String id = getSingleParameter(effect);
      Issue issue = null;
      try {
        // A non-numeric id is caught and treated like an unknown issue, so both give the no-issue
        // error with the raw id, or with null when no id was given.
        issue = id == null ? null : myHelper.getIssueManager().getIssueObject(Long.valueOf(id));
      } catch (NumberFormatException ignored) {
      }
      return issue == null ? Response.error("s.ext.effect.error.no-issue", id) : Response.value(issue);
    }

    @Override
    public String describe(Issue value, StoredEffect effect, ResolvedParameters rp) {
      // Shows the issue key, or the raw id when no issue was found.
      return value == null ? getSingleParameter(effect) : value.getKey();
    }
  }
}
