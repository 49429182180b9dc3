/*
 * Supplies do-nothing defaults for the generator and configuration contracts, so a concrete
 * generator overrides only what it supports. The outer class reports the generator as available,
 * leaves form and summary maps untouched, builds an empty parameter map and offers no presets.
 * Each nested abstract class adds the defaults for one generator kind. Each returns a null action
 * handler, and the grouper and sorter classes also return null for their label or applicability
 * checker. The static mapOf helper lets subclasses build ordered parameter maps in one expression.
 */
package com.almworks.jira.structure.api.generator.util;

import com.almworks.jira.structure.api.generator.*;
import com.atlassian.jira.util.ErrorCollection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the generators: available, with no parameters, no presets and no action handling.
 * Subclasses override what they have.
 */
public abstract class AbstractGenerator implements StructureGenerator, ConfigurableGenerator {
  @Override
  public boolean isAvailable() {
    // True with no condition; none of the defaults in this class throw
    // GeneratorUnavailableException, so a subclass that can be unavailable must override this.
    return true;
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form)
    throws GeneratorUnavailableException
  {
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors)
    throws GeneratorUnavailableException
  {
    // Collections.emptyMap is immutable, so a caller that wants to add to the result must copy it
    // first.
    return Collections.emptyMap();
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
  }

  @Nullable
  @Override
  public List<GeneratorPreset> getPresets() {
    // Null, not an empty list, so callers have to handle null as meaning there are no presets.
    return null;
  }

  /**
   * @return a map of the keys and values, which alternate, in their order
   */
  @NotNull
  protected static Map<String, Object> mapOf(Object... keysAndValues) {
    // LinkedHashMap keeps the pairs in argument order; a repeated key replaces the earlier value
    // but keeps its first position.
    Map<String, Object> map = new LinkedHashMap<>();
    // The bound i + 1 < length drops an unpaired trailing key, so mapOf("a", 1, "b") gives {a=1},
    // and no arguments give an empty map.
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      // String.valueOf turns a null key into "null" and 5 into "5"; values are stored as given,
      // including null.
      map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
    }
    return map;
  }

  /**
   * Inserter defaults add only a null action handler.
   */
  public abstract static class Inserter extends AbstractGenerator implements StructureGenerator.Inserter {
    @Nullable
    @Override
    public ActionHandler.InserterActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
      return null;
    }
  }

  public abstract static class Grouper extends AbstractGenerator implements StructureGenerator.Grouper {
    @Nullable
    @Override
    public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
      return null;
    }

    @Nullable
    @Override
    public ActionHandler.GrouperActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
      return null;
    }
  }

  public abstract static class Extender extends AbstractGenerator implements StructureGenerator.Extender {
    @Nullable
    @Override
    public ActionHandler.ExtenderActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
      return null;
    }
  }

  public abstract static class Sorter extends AbstractGenerator implements StructureGenerator.Sorter {
    /**
     * By default all rows are sorted.
     */
    @Nullable
    @Override
    public ApplicabilityChecker getApplicabilityChecker(@NotNull Map<String, Object> parameters, @NotNull Context context) {
      return null;
    }

    @Nullable
    @Override
    public ActionHandler.SorterActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
      return null;
    }
  }
}
