/*
 * Immutable holder for one applied effect: the generator row it came from, whether it is external,
 * a description text and whether it can be reversed. All four values are fixed at construction.
 */
package com.almworks.jira.structure.forest.action;

import com.almworks.jira.structure.api.forest.action.AppliedEffect;

public class AppliedEffectImpl implements AppliedEffect {
  private final long myGeneratorRowId;
  private final boolean myExternal;
  private final String myDescription;
  private final boolean myReversible;

  public AppliedEffectImpl(long generatorRowId, boolean external, String description, boolean reversible) {
    myGeneratorRowId = generatorRowId;
    myExternal = external;
    myDescription = description;
    myReversible = reversible;
  }

  public long getGeneratorRowId() {
    return myGeneratorRowId;
  }

  @Override
  public boolean isExternal() {
    return myExternal;
  }

  public String getDescription() {
    return myDescription;
  }

  public boolean isReversible() {
    return myReversible;
  }
}
