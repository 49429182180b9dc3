package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.Response;

import org.jetbrains.annotations.NotNull;

/**
 * A parameter of stored effects: reads its value from the effect and describes it for the user.
 */
public interface EffectProviderParameter<T> {
  @NotNull
  String getKey();

  Response<T> resolve(StoredEffect effect);

  String describe(T value, StoredEffect effect, ResolvedParameters rp);
}
