package com.almworks.structure.commons.license;

/**
 * The clock of the licence checks.
 */
public class LicenseTimeEnv {
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  public long nanoTime() {
    return System.nanoTime();
  }
}
