package com.almworks.jira.structure.integration.insight;

import org.jetbrains.annotations.NotNull;

/**
 * An object of the Insight asset app: its key and the id of its object type.
 */
public final class InsightObject {
  @NotNull
  private final String myKey;
  private final long myTypeId;

  public InsightObject(@NotNull String key, long typeId) {
    myKey = key;
    myTypeId = typeId;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  public long getTypeId() {
    return myTypeId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof InsightObject && ((InsightObject) o).myKey.equals(myKey);
  }

  @Override
  public int hashCode() {
    return myKey.hashCode();
  }

  @Override
  public String toString() {
    return myKey;
  }
}
