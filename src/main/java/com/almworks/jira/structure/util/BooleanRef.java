/*
 * Mutable boolean holder, false by default, so that a callback can set a flag that its caller
 * reads afterwards.
 */
package com.almworks.jira.structure.util;

public class BooleanRef {
  public boolean value;

  public BooleanRef() {
    this(false);
  }

  public BooleanRef(boolean value) {
    this.value = value;
  }
}
