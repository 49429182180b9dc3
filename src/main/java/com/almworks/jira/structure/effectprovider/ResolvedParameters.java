/*
 * Caches, for one stored effect, the resolved value of each parameter, keyed by parameter
 * instance, so a provider resolves a parameter once and then reads or describes it. get returns
 * null both for a parameter never resolved and for one whose resolution failed.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.Response;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ResolvedParameters {
  private final StoredEffect myStoredEffect;
  private final Map<EffectProviderParameter<?>, Object> myResults;

  public ResolvedParameters(StoredEffect storedEffect) {
    myStoredEffect = storedEffect;
    // Identity keys keep results of distinct parameter objects apart even if they compare equal.
    myResults = new IdentityHashMap<>();
  }

  /**
   * Resolves the supplied parameters and returns first encountered error, if any.
   */
  @Nullable
  public I18nText resolveAllAndGetFirstError(List<EffectProviderParameter<?>> parameters) {
    I18nText firstError = null;
    // Keeps resolving after an error so every successful parameter is still cached; only the first
    // error is returned.
    for (EffectProviderParameter<?> parameter : parameters) {
      Response<?> response = resolve(parameter);
      if (response.isError() && firstError == null) {
        firstError = response.getError();
      }
    }
    return firstError;
  }

  public <T> Response<T> resolve(EffectProviderParameter<T> parameter) {
    Response<T> response = parameter.resolve(myStoredEffect);
    if (!response.isError()) {
      myResults.put(parameter, response.getValue());
    }
    return response;
  }

  public <T> T get(EffectProviderParameter<T> parameter) {
    //noinspection unchecked
    return (T) myResults.get(parameter);
  }

  public <T> String describe(EffectProviderParameter<T> parameter) {
    // Passes the cached value, possibly null, together with the stored effect, so the parameter
    // can fall back to its raw form.
    return parameter.describe(get(parameter), myStoredEffect, this);
  }

  public StoredEffect getStoredEffect() {
    return myStoredEffect;
  }
}
