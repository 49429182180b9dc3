/*
 * Wraps a numeric function and maps its result linearly to add + scale * value, then clamps it
 * into [min, max]; a null result stays null. Equality and hash cover the wrapped function and all
 * four numbers, so two wrappers built alike are equal.
 */
package com.almworks.jira.structure.extension.attribute.progress;

import com.almworks.jira.structure.api.util.La;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

final class ScaleAndClamp<T> extends La<T, Double> {
  @NotNull
  private final Function<? super T, ? extends Number> myFunction;
  private final double myScale;
  private final double myAdd;
  private final double myMin;
  private final double myMax;

  /**
   * clamp cut-off (add + scale * function(arg))
   * @param function source value
   * @param add value to add
   * @param scale coefficient to scale
   * @param min min allowed value
   * @param max max allowed value
   */
  public ScaleAndClamp(@NotNull Function<? super T, ? extends Number> function, double add, double scale, double min, double max) {
    myFunction = function;
    myScale = scale;
    myAdd = add;
    myMin = min;
    myMax = max;
  }

  @Override
  public Double la(T argument) {
    Number fieldValue = myFunction.apply(argument);
    if (fieldValue != null) {
      double value = fieldValue.doubleValue();
      // Max is applied before min, so if min > max the result is always max. With add 0, scale
      // 0.01, min 0 and max 1, an input of 250 gives 2.5 and then 1.0, and -20 gives -0.2 and then
      // 0.0. A NaN input stays NaN, since Math.max and Math.min pass NaN through.
      return Math.min(Math.max(myAdd + myScale * value, myMin), myMax);
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ScaleAndClamp that = (ScaleAndClamp) o;

    // Unlike ==, Double.compare treats NaN as equal to itself and tells 0.0 from -0.0, which
    // matches the doubleToLongBits hashing below.
    if (Double.compare(that.myAdd, myAdd) != 0) return false;
    if (Double.compare(that.myMax, myMax) != 0) return false;
    if (Double.compare(that.myMin, myMin) != 0) return false;
    if (Double.compare(that.myScale, myScale) != 0) return false;
    if (!myFunction.equals(that.myFunction)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    result = myFunction.hashCode();
    temp = Double.doubleToLongBits(myScale);
    // Each double's 64 bits are folded to 32 by XOR-ing the high and low halves, then combined
    // with the usual multiplier 31.
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(myAdd);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(myMin);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(myMax);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }
}
