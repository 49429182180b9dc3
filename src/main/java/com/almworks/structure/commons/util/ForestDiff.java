package com.almworks.structure.commons.util;

import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.raw.Forest;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ForestDiff {
  /**
   * @return changes that, applied in order, turn {@code from} into {@code to}: none if the forests are
   * equal, else the removal of all rows of {@code from} and the addition of {@code to}
   */
  @NotNull
  public static List<ForestChange> diff(@NotNull Forest from, @NotNull Forest to) {
    List<ForestChange> changes = new ArrayList<>(2);
    if (same(from, to)) return changes;
    if (!from.isEmpty()) {
      changes.add(new ForestChange.Remove(from.getRoots()));
    }
    if (!to.isEmpty()) {
      changes.add(new ForestChange.Add(to.copy(), 0, 0));
    }
    return changes;
  }

  private static boolean same(Forest a, Forest b) {
    if (a.size() != b.size()) return false;
    for (int i = 0; i < a.size(); i++) {
      if (a.getRow(i) != b.getRow(i) || a.getDepth(i) != b.getDepth(i)) return false;
    }
    return true;
  }
}
