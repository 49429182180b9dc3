package com.almworks.jira.structure.statistics;

import com.almworks.integers.IntList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bins over ascending bounds: bin i holds values up to bound i, the last bin holds values above all
 * bounds. No bounds means one bin with an empty name.
 */
public class BinUtil {
  private BinUtil() {}

  public static int getBinArrayLength(@Nullable IntList bins) {
    return bins == null ? 1 : bins.size() + 1;
  }

  public static int findBinIndex(long value, @Nullable IntList bins) {
    int i = 0;
    if (bins != null) {
      while (i < bins.size() && value > bins.get(i)) i++;
    }
    return i;
  }

  @NotNull
  public static String getBinName(int index, @Nullable IntList bins) {
    if (bins == null || bins.isEmpty()) return "";
    return index < bins.size() ? "upTo" + bins.get(index) : "over" + bins.get(bins.size() - 1);
  }
}
