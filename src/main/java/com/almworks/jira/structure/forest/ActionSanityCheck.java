/*
 * Validates a forest action against the forest before it is applied, and throws an
 * invalid-parameter error on the first mismatch. The visitor handles each kind of action
 * differently: adds and copies check only where they insert, moves check their rows, their place
 * and the target's ancestry, and removes check only their rows.
 */
package com.almworks.jira.structure.forest;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.Forest;

import org.jetbrains.annotations.NotNull;

/**
 * Checks that an action fits the forest before it is applied: the rows it names are there, the
 * siblings it names are children of the parent it names, and no row is moved into its own subtree.
 */
public class ActionSanityCheck {
  private ActionSanityCheck() {
  }

  public static void check(@NotNull Forest forest, @NotNull ForestAction action) throws StructureException {
    action.accept(new ForestAction.Visitor() {
      @Override
      public void visit(@NotNull ForestAction.Add add) throws StructureException {
        checkPlace(forest, add.getUnder(), add.getAfter(), add.getBefore());
      }

      @Override
      public void visit(@NotNull ForestAction.Copy copy) throws StructureException {
        checkPlace(forest, copy.getUnder(), copy.getAfter(), copy.getBefore());
      }

      @Override
      public void visit(@NotNull ForestAction.Move move) throws StructureException {
        checkRows(forest, move.getRowIds());
        checkPlace(forest, move.getUnder(), move.getAfter(), move.getBefore());
        // Walks up from the target parent to the top, where a parent of 0 ends the loop. If the
        // target or any of its ancestors is among the moved rows, the move would put a row inside
        // its own subtree. For example, moving row 5 under row 9, whose parent is 5, fails when
        // the walk reaches 5.
        for (long row = move.getUnder(); row > 0; row = forest.getParent(row)) {
          if (move.getRowIds().contains(row)) {
            throw StructureErrors.INVALID_PARAMETER.withMessage("cannot move row " + row + " under its own subtree");
          }
        }
      }

      @Override
      public void visit(@NotNull ForestAction.Remove remove) throws StructureException {
        checkRows(forest, remove.getRowIds());
      }
    });
  }

  private static void checkRows(Forest forest, LongList rows) throws StructureException {
    for (LongIterator it : rows) {
      if (forest.indexOf(it.value()) < 0) throw StructureErrors.INVALID_PARAMETER.withMessage("row " + it.value() + " is not in the forest");
    }
  }

  private static void checkPlace(Forest forest, long under, long after, long before) throws StructureException {
    // An under of 0 means the top level and is not looked up.
    if (under != 0 && forest.indexOf(under) < 0) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("row " + under + " is not in the forest");
    }
    // A sibling of 0 means no neighbour on that side. Any other sibling must exist and have under
    // as its parent, so top-level siblings need parent 0.
    for (long sibling : new long[] {after, before}) {
      if (sibling != 0 && (forest.indexOf(sibling) < 0 || forest.getParent(sibling) != under)) {
        throw StructureErrors.INVALID_PARAMETER.withMessage("row " + sibling + " is not a child of " + under);
      }
    }
  }
}
