package com.almworks.cfd.service;

/**
 * A date that a simulation gives as its outcome: the mean of the simulated dates and their
 * standard deviation, in milliseconds.
 */
public final class SimulatedDate {
  private final long myMean;
  private final long myDeviation;

  public SimulatedDate(long mean, long deviation) {
    myMean = mean;
    myDeviation = deviation;
  }

  public long getMean() {
    return myMean;
  }

  public long getDeviation() {
    return myDeviation;
  }

  @Override
  public String toString() {
    return "SimulatedDate(" + myMean + "±" + myDeviation + ")";
  }
}
