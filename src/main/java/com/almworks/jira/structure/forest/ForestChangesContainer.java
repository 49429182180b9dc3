package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.raw.Forest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The latest changes of a forest, oldest first, each counting as one version step. Not thread-safe:
 * the owner synchronizes.
 */
public class ForestChangesContainer {
  private final List<ForestChange> myChanges = new ArrayList<>();

  public int size() {
    return myChanges.size();
  }

  /**
   * @return the last count changes, oldest first
   */
  @NotNull
  public List<ForestChange> getLastChanges(int count) {
    return Collections.unmodifiableList(new ArrayList<>(myChanges.subList(myChanges.size() - count, myChanges.size())));
  }

  /**
   * Records the changes that lead from the previous latest forest to the new one, latest.
   */
  public void updateLatestAddDiff(@NotNull Forest latest, @NotNull List<ForestChange> diff) {
    myChanges.addAll(diff);
  }

  public void removeFirst(int count) {
    myChanges.subList(0, Math.min(count, myChanges.size())).clear();
  }

  public void clear() {
    myChanges.clear();
  }
}
