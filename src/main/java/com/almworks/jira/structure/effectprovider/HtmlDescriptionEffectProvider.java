package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;

import org.jetbrains.annotations.NotNull;

/**
 * A provider that describes its effects in HTML of its own instead of plain text.
 */
public interface HtmlDescriptionEffectProvider extends EffectProvider {
  @NotNull
  String getDescriptionHTML(@NotNull StoredEffect effect, @NotNull I18nText descriptionText);
}
