package com.almworks.jira.structure.forest.gfs.manual;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The manual adjustments of a structure, in the order they are applied, with the version they were
 * saved under.
 */
public class ManualAdjustments {
  private final int myVersion;
  @NotNull
  private final List<Adjustment> myAdjustments;

  public ManualAdjustments(int version, @NotNull List<Adjustment> adjustments) {
    myVersion = version;
    myAdjustments = Collections.unmodifiableList(adjustments);
  }

  public int getVersion() {
    return myVersion;
  }

  @NotNull
  public List<Adjustment> getAdjustments() {
    return myAdjustments;
  }
}
