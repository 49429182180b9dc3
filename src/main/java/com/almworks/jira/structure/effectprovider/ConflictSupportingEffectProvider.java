package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A provider that merges several effects on the same target into one, keeping the values lost on
 * the way as conflicts, which its HTML description lets the user settle.
 */
public interface ConflictSupportingEffectProvider extends EffectProvider {
  @NotNull
  List<StoredEffect> optimize(@NotNull List<StoredEffect> effects);

  @NotNull
  String getDescriptionHTML(@NotNull StoredEffect effect, @NotNull I18nText descriptionText);
}
