package com.almworks.structure.commons.util;

import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;

/**
 * An action effect that is allowed and changes nothing.
 */
public class EmptyEffect implements ActionEffect {
  public static final EmptyEffect INSTANCE = new EmptyEffect();

  private EmptyEffect() {
  }

  @Override
  public void apply(StructureGenerator.EffectContext context) {
    // nothing to change
  }
}
