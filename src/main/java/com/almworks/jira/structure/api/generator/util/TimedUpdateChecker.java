package com.almworks.jira.structure.api.generator.util;

import com.almworks.jira.structure.api.generator.StructureGenerator;

/**
 * Asks for the forest to be generated again once the interval has passed since it was made.
 */
public class TimedUpdateChecker implements StructureGenerator.UpdateChecker {
  private final long myDeadlineNs;

  /**
   * @param intervalNs the interval in nanoseconds
   */
  public TimedUpdateChecker(long intervalNs) {
    myDeadlineNs = System.nanoTime() + intervalNs;
  }

  @Override
  public boolean isUpdateNeeded() {
    return System.nanoTime() - myDeadlineNs >= 0;
  }
}
