package com.almworks.jira.structure.api.pull;

import org.jetbrains.annotations.NotNull;

/**
 * Version of some data: a signature that identifies the data source instance and an increasing
 * version number within that signature. Versions with different signatures are not comparable.
 */
public final class DataVersion {
  public static final DataVersion ZERO = new DataVersion(0, 0);

  private final int mySignature;
  private final int myVersion;

  public DataVersion(int signature, int version) {
    mySignature = signature;
    myVersion = version;
  }

  public int getSignature() {
    return mySignature;
  }

  public int getVersion() {
    return myVersion;
  }

  @NotNull
  public DataVersion increment() {
    return increment(1);
  }

  @NotNull
  public DataVersion increment(int count) {
    return new DataVersion(mySignature, myVersion + count);
  }

  public boolean isComparable(DataVersion other) {
    return other != null && other.mySignature == mySignature;
  }

  /**
   * @return true if the other version has the same signature and a greater number
   */
  public boolean isBefore(@NotNull DataVersion other) {
    return isComparable(other) && myVersion < other.myVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DataVersion)) return false;
    DataVersion that = (DataVersion) o;
    return mySignature == that.mySignature && myVersion == that.myVersion;
  }

  @Override
  public int hashCode() {
    return 31 * mySignature + myVersion;
  }

  @Override
  public String toString() {
    return String.format("%08x:%d", mySignature, myVersion);
  }
}
