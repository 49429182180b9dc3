package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.structure.commons.util.RowIssueCache;

import java.util.ArrayList;
import java.util.List;

public class ForestIssuesScanner {

  /**
   * Rows are visited in forest order. visitParent fires for a row with an issue when it is
   * reached, and visitChildren once its subtree ends. Rows whose issue id is 0 are never visited
   * but still count as children.
   */
  public static void scanForestIssuesDown(Forest forest, RowIssueCache cache, ForestParentChildIssueVisitor v) {
    int size = forest.size();

    // Per-depth state for the current run of siblings: their issues, the index of the last one
    // that has an issue, and the last row.
    List<LongArray> siblingIssues = new ArrayList<LongArray>(4);
    IntArray lastSiblingIssueIdx = new IntArray();
    LongArray lastSiblingRows = new LongArray();
    LongArray empty = new LongArray();
    int lastDepth = -1;
    // one extra step at depth 0 closes all remaining open levels
    for (int i = 0; i <= size; i++) {
      int depth = i < size ? forest.getDepth(i) : 0;
      if (depth > lastDepth) {
        if (siblingIssues.size() <= depth) {
          siblingIssues.add(new LongArray());
          lastSiblingIssueIdx.add(0);
          lastSiblingRows.add(0);
        } else {
          // A deeper level reached again starts a new sibling run under a new parent, so its old
          // issues are dropped.
          siblingIssues.get(depth).clear();
        }
      } else {
        // Levels are closed from deepest up to the new depth. For depths 0,1,1,0, step 3 closes
        // row 2 (no children), then row 0 with the issues of rows 1 and 2.
        for (int j = lastDepth; j >= depth; j--) {
          long issue = siblingIssues.get(j).getLast(0);
          if (issue != 0L) {
            int idx = lastSiblingIssueIdx.get(j);
            // These lists are reused on later steps, so a visitor must not keep them past the
            // call.
            LongArray childrenIssues = j == lastDepth ? empty : siblingIssues.get(j + 1);
            long lastChildRow = j == lastDepth ? 0L : lastSiblingRows.get(j + 1);
            v.visitChildren(idx, issue, childrenIssues, lastChildRow);
          }
        }
      }
      if (i < size) {
        long row = forest.getRow(i);
        lastSiblingRows.set(depth, row);
        long issue = cache.getIssueId(row);
        siblingIssues.get(depth).add(issue); // indexed with siblingIssues.get(depth).getLast(0)
        if (issue != 0L) {
          lastSiblingIssueIdx.set(depth, i);
          // The parent is the last row one level up; 0 at the root or when that row has no issue.
          long parentIssue = depth == 0 ? 0L : siblingIssues.get(depth - 1).getLast(0);
          v.visitParent(i, issue, parentIssue);
        }
      }
      lastDepth = depth;
    }
  }

  interface ForestParentChildIssueVisitor {
    /**
     * Called for each row that has an issue
     * @param index index in the forest
     * @param currentIssue current issue
     * @param parentIssue issue of the parent row, or 0 if there is none
     */
    void visitParent(int index, long currentIssue, long parentIssue);

    /**
     * Called for each row that has an issue, once its subtree has been scanned
     * @param index index in the forest
     * @param currentIssue current issue
     * @param childrenIssues issues of the direct children, 0 for rows without an issue
     * @param lastChildRow row of the last direct child, or 0 if there are no children
     */
    void visitChildren(int index, long currentIssue, WritableLongList childrenIssues, long lastChildRow);
  }
}
