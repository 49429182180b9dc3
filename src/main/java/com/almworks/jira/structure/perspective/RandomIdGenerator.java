/*
 * Generates perspective ids at random, always between 1 and Integer.MAX_VALUE.
 */
package com.almworks.jira.structure.perspective;

import java.util.Random;

public class RandomIdGenerator implements IdGenerator {
  private final Random myRandom = new Random();

  @Override
  public long nextId() {
    // nextInt returns values from 0 to 2147483646, so adding 1 keeps every id positive and within
    // int range.
    return 1 + myRandom.nextInt(Integer.MAX_VALUE);
  }
}
