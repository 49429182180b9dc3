package com.almworks.jira.structure.api.effect;

import org.jetbrains.annotations.NotNull;

/**
 * A module that applies the stored effects that carry its key.
 */
public interface EffectProvider {
  /**
   * Works out what the stored effect would do now, for the current user.
   */
  @NotNull
  EffectResponse resolve(@NotNull StoredEffect effect);
}
