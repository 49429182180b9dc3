/*
 * Holds a sensitivity mode and a set of non-sensitive attributes that cannot change after
 * construction.
 */
package com.almworks.jira.structure.api.settings;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ImmutableAttributeSensitivitySettingsBean implements AttributeSensitivitySettings {
  @NotNull
  private final AttributeSensitivityMode myMode;
  @NotNull
  private final Set<AttributeSpec<?>> myNonSensitiveAttributes;

  public ImmutableAttributeSensitivitySettingsBean(@NotNull AttributeSensitivityMode mode, @Nullable Set<AttributeSpec<?>> nonSensitiveAttributes) {
    myMode = mode;
    // A null set becomes the empty set. Otherwise the input is copied into a LinkedHashSet, which
    // keeps its iteration order, and wrapped as unmodifiable. Later changes to the caller's set do
    // not show here, and callers of getNonSensitiveAttributes cannot change it.
    myNonSensitiveAttributes = nonSensitiveAttributes == null ? Collections.emptySet()
      : Collections.unmodifiableSet(new LinkedHashSet<>(nonSensitiveAttributes));
  }

  @NotNull
  @Override
  public AttributeSensitivityMode getSensitivityMode() {
    return myMode;
  }

  @NotNull
  @Override
  public Set<AttributeSpec<?>> getNonSensitiveAttributes() {
    return myNonSensitiveAttributes;
  }
}
