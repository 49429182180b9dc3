package com.almworks.jira.structure.forest.gfs;

/**
 * How a transforming forest source brings its forest up to date.
 */
public final class GenerationParameters {
  /**
   * Generates anew only when something the forest depends on changed.
   */
  public static final GenerationParameters DEFAULT = new GenerationParameters(false);
  /**
   * Generates anew in any case.
   */
  public static final GenerationParameters FORCED = new GenerationParameters(true);

  private final boolean myForced;

  private GenerationParameters(boolean forced) {
    myForced = forced;
  }

  public boolean isForced() {
    return myForced;
  }

  @Override
  public String toString() {
    return myForced ? "forced" : "default";
  }
}
