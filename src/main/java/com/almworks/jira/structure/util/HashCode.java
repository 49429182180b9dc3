/*
 * Chains hash codes as 31 * hash + value, folding a long's halves like Long.hashCode, a boolean to
 * 1 or 0, and null to 0.
 */
package com.almworks.jira.structure.util;

public class HashCode {
  private static final int FACTOR = 31;

  public static int append(int hashCode, int value) {
    return FACTOR * hashCode + value;
  }

  public static int append(int hashCode, long value) {
    return FACTOR * hashCode + (int) (value ^ (value >>> 32));
  }

  public static int append(int hashCode, boolean value) {
    return FACTOR * hashCode + (value ? 1 : 0);
  }

  public static int append(int hashcode, Object value) {
    return FACTOR * hashcode + (value != null ? value.hashCode() : 0);
  }
}
