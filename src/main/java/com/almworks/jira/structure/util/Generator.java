package com.almworks.jira.structure.util;

/**
 * Iterator-like.
 * @see GeneratorBuffer
 */
public interface Generator {
  /**
   * Returns false when exhausted. A step may deliver no value at all.
   */
  public boolean advance();
}
