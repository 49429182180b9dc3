/*
 * Decides which forest rows count as expanded, using a default depth level plus per-row overrides
 * that force a row expanded or collapsed. The state is read from and written back to a
 * dot-separated string of tokens. isExpanded combines the level and the overrides for one row.
 * collapseAllUnderCollapsed walks a forest and rewrites the overrides so that nothing inside a
 * collapsed subtree stays forced open. For null or empty input, parse returns the same static
 * instance every time, so any change made to that result is seen by every such caller.
 */
package com.almworks.jira.structure.export;

import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.util.StructureUtil;

public class ExpandState {
  private static final ExpandState DEFAULT = new ExpandState(Integer.MAX_VALUE);

  private int myDefaultExpandLevel;
  private final WritableLongSet myExpanded = new LongOpenHashSet();
  private final WritableLongSet myCollapsed = new LongOpenHashSet();

  public ExpandState(int defaultExpandLevel) {
    this.myDefaultExpandLevel = defaultExpandLevel;
  }

  public void setDefaultExpandLevel(int defaultExpandLevel) {
    myDefaultExpandLevel = defaultExpandLevel;
  }

  /**
   * Tokens apply left to right, so a later level token replaces an earlier one. "++" sets the
   * unlimited level, "--" sets minLevel, and "+id" or "-id" adds an override; ids that parse to 0
   * are dropped. A bare number sets the level, raised to at least minLevel, and negative or
   * non-numeric tokens are ignored. Example: "2.+15.-7" with minLevel 0 gives level 2, expanded
   * {15} and collapsed {7}.
   */
  public static ExpandState parse(String expand, int minLevel) {
    if (expand == null || expand.length() == 0)
      return DEFAULT;
    ExpandState result = new ExpandState(Integer.MAX_VALUE);
    String[] parts = expand.split("\\.");
    for (String part : parts) {
      if (part.length() == 0) {
        continue;
      }
      char prefix = part.charAt(0);
      if (prefix == '+' || prefix == '-') {
        if ("++".equals(part)) {
          result.setDefaultExpandLevel(Integer.MAX_VALUE);
        } else if ("--".equals(part)) {
          result.setDefaultExpandLevel(minLevel);
        } else {
          long id = StructureUtil.lv(part.substring(1), 0L);
          if (id != 0) {
            (prefix == '+' ? result.myExpanded : result.myCollapsed).add(id);
          }
        }
      } else {
        long val = StructureUtil.lv(part, -1L);
        if (val >= 0)
          result.setDefaultExpandLevel(Math.max((int) val, minLevel));
      }
    }
    return result;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Levels of 10000 or more print as "++" and 0 prints as "--", so "--" parses back to 0 only
    // when minLevel is 0. Ids are printed sorted, so equal states give equal strings.
    if (myDefaultExpandLevel >= 10000)
      sb.append("++");
    else if (myDefaultExpandLevel == 0)
      sb.append("--");
    else
      sb.append(myDefaultExpandLevel);
    for (LongIterator ii : LongCollections.toSortedUnique(myExpanded)) {
      sb.append(".+").append(ii.value());
    }
    for (LongIterator ii : LongCollections.toSortedUnique(myCollapsed)) {
      sb.append(".-").append(ii.value());
    }
    return sb.toString();
  }

  public boolean isExpanded(long rowId, int depth) {
    // A row at depth d is expanded by default when d < level. Example: with level 2, depths 0 and
    // 1 are open unless in myCollapsed, and depth 2 is closed unless in myExpanded.
    boolean expanded = myDefaultExpandLevel > depth;
    if (expanded && myCollapsed.contains(rowId))
      expanded = false;
    else if (!expanded && myExpanded.contains(rowId))
      expanded = true;
    return expanded;
  }

  /**
   * Scans rows in forest order and skips over the whole subtree of each collapsed row, so nested
   * rows are handled once. Inside that subtree, every forced expansion is removed. A row that the
   * default level would open, and whose next row is deeper (so it has children), is added to
   * myCollapsed. The last row of the subtree is excluded because its children would lie outside
   * the subtree.
   */
  public void collapseAllUnderCollapsed(Forest forest) {
    if (forest == null || forest.isEmpty())
      return;
    int cursor = 0;
    int size = forest.size();
    while (cursor < size) {
      if (isExpanded(forest.getRow(cursor), forest.getDepth(cursor))) {
        cursor++;
        continue;
      }
      int end = forest.getSubtreeEnd(cursor);
      cursor++;
      while (cursor < end) {
        long issue = forest.getRow(cursor);
        myExpanded.remove(issue);
        int depth = forest.getDepth(cursor);
        if (depth < myDefaultExpandLevel && cursor < (end - 1) && depth < forest.getDepth(cursor + 1))
          myCollapsed.add(issue);
        cursor++;
      }
    }
  }
}
