package com.almworks.structure.commons.issuelink;

/**
 * Which links of an issue to follow: those going out of it, those coming into it, or both.
 */
public enum LinkDirection {
  OUTWARD, INWARD, ANY;

  public boolean includesOutward() {
    return this != INWARD;
  }

  public boolean includesInward() {
    return this != OUTWARD;
  }

  public boolean isInward() {
    return this == INWARD;
  }

  public boolean isAny() {
    return this == ANY;
  }

  public LinkDirection inverse() {
    return this == OUTWARD ? INWARD : this == INWARD ? OUTWARD : ANY;
  }
}
