package com.almworks.jira.structure.api.generator;

/**
 * What an action means beyond the forest, worked out and applied later.
 */
public interface ActionEffect {
  /**
   * Tells the context the effect to apply, or why it cannot be applied.
   */
  void apply(StructureGenerator.EffectContext context);
}
