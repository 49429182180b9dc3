/*
 * Chooses the attribute sensitivity strategy from StructureConfiguration and keeps it until
 * clearCaches drops it, so the next getStrategy reads the settings again. STANDARD and STRICT
 * modes wrap the matching base strategy in a whitelist of configured non-sensitive specs.
 * PERMISSIVE returns the shared permissive strategy directly.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.NonSensitiveInStandardMode;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.settings.AttributeSensitivitySettings;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** @see com.almworks.jira.structure.api.settings.StructureConfiguration */
public class ConfigBasedAttributeSensitivityManager implements AttributeSensitivityManager, CachingComponent {
  private static final AttributeSensitivityStrategy STANDARD = new StandardAttributeSensitivityStrategy();
  private static final AttributeSensitivityStrategy STRICT = new StrictAttributeSensitivityStrategy();
  private static final AttributeSensitivityStrategy PERMISSIVE = new PermissiveAttributeSensitivityStrategy();

  private final StructureConfiguration myConfiguration;
  private final Object myLock = new Object();

  /**
   * Volatile so the double-checked read in getStrategy sees a fully built strategy without taking
   * the lock.
   */
  private volatile AttributeSensitivityStrategy myModel;

  public ConfigBasedAttributeSensitivityManager(StructureConfiguration configuration) {
    myConfiguration = configuration;
  }

  @Override
  @NotNull
  public AttributeSensitivityStrategy getStrategy() {
    // Reads the field once into a local, so a concurrent clearCaches cannot make this call return
    // null.
    AttributeSensitivityStrategy localModel = myModel;
    if (localModel == null) {
      synchronized (myLock) {
        // Checked again under the lock, so only one thread builds the strategy when several find
        // it missing.
        localModel = myModel;
        if (localModel == null) {
          myModel = localModel = getStrategy(myConfiguration.getAttributeSensitivitySettings());
        }
      }
    }
    return localModel;
  }

  private AttributeSensitivityStrategy getStrategy(@NotNull AttributeSensitivitySettings settings) {
    switch (settings.getSensitivityMode()) {
      case STANDARD:
        return new WhitelistAttributeSensitivityStrategy(STANDARD, settings.getNonSensitiveAttributes());
      case STRICT:
        return new WhitelistAttributeSensitivityStrategy(STRICT, settings.getNonSensitiveAttributes());
      case PERMISSIVE:
        return PERMISSIVE;
      default:
        throw new IllegalStateException("unknown AttributeSensitivityMode - " + settings.getSensitivityMode());
    }
  }

  @Override
  public void clearCaches() {
    // The next getStrategy rebuilds from current settings; a call already running may still return
    // the old strategy.
    myModel = null;
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) { }

  static final class StandardAttributeSensitivityStrategy implements AttributeSensitivityStrategy {
    @NotNull
    @Override
    public AttributeSensitivity getSensitivity(@NotNull AttributeSpec<?> spec) {
      // Formats in the standard set, or whose value class carries NonSensitiveInStandardMode, are
      // non-sensitive by default; all others are sensitive.
      return AttributeSensitivityManager.STANDARD_NON_SENSITIVE_FORMATS.contains(spec.getFormat()) ||
        isAnnotatedNonSensitive(spec.getFormat())
        ? AttributeSensitivity.NON_SENSITIVE_BY_DEFAULT : AttributeSensitivity.SENSITIVE;
    }

    private static boolean isAnnotatedNonSensitive(@NotNull ValueFormat<?> valueFormat) {
      return valueFormat.getValueClass().isAnnotationPresent(NonSensitiveInStandardMode.class);
    }
  }

  static final class StrictAttributeSensitivityStrategy implements AttributeSensitivityStrategy {
    @NotNull
    @Override
    public AttributeSensitivity getSensitivity(@NotNull AttributeSpec<?> spec) {
      return AttributeSensitivity.SENSITIVE;
    }
  }

  static final class PermissiveAttributeSensitivityStrategy implements AttributeSensitivityStrategy {
    @NotNull
    @Override
    public AttributeSensitivity getSensitivity(@NotNull AttributeSpec<?> spec) {
      return AttributeSensitivity.NON_SENSITIVE_BY_DEFAULT;
    }
  }

  /**
   * Allows attributes passed via the whitelist even if the base model considers them sensitive.
   */
  static final class WhitelistAttributeSensitivityStrategy implements AttributeSensitivityStrategy {
    @NotNull
    private final AttributeSensitivityStrategy myBaseSecurityModel;
    @NotNull
    private final Set<AttributeSpec<?>> myNonSensitiveSpecs;

    WhitelistAttributeSensitivityStrategy(
      @NotNull AttributeSensitivityStrategy baseSecurityModel, @NotNull Set<AttributeSpec<?>> nonSensitiveSpecs)
    {
      myBaseSecurityModel = baseSecurityModel;
      myNonSensitiveSpecs = nonSensitiveSpecs;
    }

    @NotNull
    @Override
    public AttributeSensitivity getSensitivity(@NotNull AttributeSpec<?> spec) {
      // Exact membership is tried first, before the slower scan below.
      if (myNonSensitiveSpecs.contains(spec)) {
        return AttributeSensitivity.NON_SENSITIVE_EXPLICITLY;
      }

      for (AttributeSpec<?> nonSensitiveSpec : myNonSensitiveSpecs) {
        // The set from the configuration may hold specs with format ANY.
        if (ValueFormat.ANY.equals(nonSensitiveSpec.getFormat())) {
          // a whitelisted spec with ANY format matches the spec in any format,
          // so we change nonSensitiveSpec format to be able to check it later
          nonSensitiveSpec = nonSensitiveSpec.as(spec.getFormat());
        }
        // AttributeUtil.isGeneralization decides whether the whitelisted spec covers the requested
        // one.
        if (AttributeUtil.isGeneralization(nonSensitiveSpec, spec)) {
          return AttributeSensitivity.NON_SENSITIVE_EXPLICITLY;
        }
      }

      // Not whitelisted, so the base strategy's answer is used unchanged.
      return myBaseSecurityModel.getSensitivity(spec);
    }
  }
}
