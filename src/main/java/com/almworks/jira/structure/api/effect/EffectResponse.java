/*
 * Each instance is immutable and made by one of the two factories. valid() leaves the error null
 * and sets the effect. error() sets the error and leaves the effect null. So isError() and a
 * non-null getEffect() exclude each other, and a caller can check isError() before applying.
 */
package com.almworks.jira.structure.api.effect;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.I18nText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * What an {@link EffectProvider} made of a stored effect: the effect to apply, or an error, with a
 * description and the items it touches.
 */
public final class EffectResponse {
  @NotNull
  private final I18nText myDescription;
  @Nullable
  private final I18nText myError;
  @NotNull
  private final List<ItemIdentity> myAffectedItems;
  /**
   * Null for responses made by error(); the effect stays unset there even though the description
   * and affected items are kept.
   */
  @Nullable
  private final Effect myEffect;

  private EffectResponse(@NotNull I18nText description, @Nullable I18nText error, @NotNull List<ItemIdentity> affectedItems,
    @Nullable Effect effect)
  {
    myDescription = description;
    myError = error;
    // The list is stored as passed, not copied, so later changes to it by the caller show through
    // getAffectedItems().
    myAffectedItems = affectedItems;
    myEffect = effect;
  }

  @NotNull
  public static EffectResponse valid(@NotNull I18nText description, @NotNull List<ItemIdentity> affectedItems,
    @NotNull Effect effect)
  {
    return new EffectResponse(description, null, affectedItems, effect);
  }

  @NotNull
  public static EffectResponse error(@NotNull I18nText description, @NotNull I18nText error,
    @NotNull List<ItemIdentity> affectedItems)
  {
    return new EffectResponse(description, error, affectedItems, null);
  }

  /**
   * Decides by the error field alone, so the result follows from which factory built the response.
   */
  public boolean isError() {
    return myError != null;
  }

  @NotNull
  public I18nText getDescription() {
    return myDescription;
  }

  @Nullable
  public I18nText getError() {
    return myError;
  }

  @NotNull
  public List<ItemIdentity> getAffectedItems() {
    return myAffectedItems;
  }

  /**
   * @return the effect to apply; null for an error
   */
  @Nullable
  public Effect getEffect() {
    return myEffect;
  }
}
