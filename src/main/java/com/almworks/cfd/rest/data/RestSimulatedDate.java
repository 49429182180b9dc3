/*
 * Builds the REST form of a simulated date, either from a SimulatedDate model or from a raw pair
 * of values, exposing mean and deviation as boxed longs.
 */
package com.almworks.cfd.rest.data;

import com.almworks.cfd.service.SimulatedDate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestSimulatedDate {
  public Long mean;
  public Long deviation;

  /**
   * A null input yields null, as the contract annotation states; otherwise both values are copied
   * from the model's getters.
   */
  @Contract("null -> null")
  public static RestSimulatedDate fromModel(@Nullable SimulatedDate date) {
    if (date == null) {
      return null;
    }

    RestSimulatedDate result = new RestSimulatedDate();
    result.mean = date.getMean();
    result.deviation = date.getDeviation();
    return result;
  }

  /**
   * The result is never null, and both of its fields are always set.
   */
  @NotNull
  public static RestSimulatedDate fromValues(long mean, long deviation) {
    RestSimulatedDate r = new RestSimulatedDate();
    r.mean = mean;
    r.deviation = deviation;
    return r;
  }
}
