package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractParameter<T> implements EffectProviderParameter<T> {
  protected final String myKey;

  protected AbstractParameter(String key) {
    myKey = key;
  }

  @NotNull
  @Override
  public String getKey() {
    return myKey;
  }

  /**
   * @return the raw value as a string; the first element of a list; null if absent
   */
  protected String getSingleParameter(StoredEffect effect) {
    return StructureUtil.getSingleParameter(effect.getParameters(), myKey);
  }

  /**
   * By default the raw value describes the parameter.
   */
  @Override
  public String describe(T value, StoredEffect effect, ResolvedParameters rp) {
    return getSingleParameter(effect);
  }
}
