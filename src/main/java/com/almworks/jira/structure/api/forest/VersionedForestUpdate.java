/*
 * Two forms of update that share the latest forest and take their version from it in the
 * constructor. Full tells the reader to replace its forest with getLatest and also carries the
 * source's health. Incremental lists the changes to apply to the forest the reader holds. The
 * private constructor limits subclasses to these two.
 */
package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.pull.VersionedDataUpdate;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * An update of a forest: either the full latest forest or the changes since the requested version.
 */
public abstract class VersionedForestUpdate extends VersionedDataUpdate {
  @NotNull
  private final VersionedForest myLatest;

  private VersionedForestUpdate(@NotNull VersionedForest latest) {
    super(latest.getVersion());
    myLatest = latest;
  }

  @NotNull
  public VersionedForest getLatest() {
    return myLatest;
  }

  public boolean isIncremental() {
    return this instanceof Incremental;
  }

  @NotNull
  public Incremental asIncremental() {
    // The cast is unchecked: calling this on a Full throws ClassCastException, so check
    // isIncremental first.
    return (Incremental) this;
  }

  public static class Full extends VersionedForestUpdate {
    @NotNull
    private final ForestSource.Health myHealth;

    public Full(@NotNull VersionedForest latest) {
      // The one-argument form marks the forest as HEALTHY.
      this(latest, ForestSource.Health.HEALTHY);
    }

    public Full(@NotNull VersionedForest latest, @NotNull ForestSource.Health health) {
      super(latest);
      myHealth = health;
    }

    @NotNull
    public ForestSource.Health getHealth() {
      return myHealth;
    }

    @Override
    public boolean isFull() {
      return true;
    }

    @Override
    public boolean isEmpty() {
      // A full update is never empty, even when its forest has no rows, because it still replaces
      // what the reader holds.
      return false;
    }
  }

  public static class Incremental extends VersionedForestUpdate {
    @NotNull
    private final List<ForestChange> myUpdates;

    public Incremental(@NotNull VersionedForest latest, @NotNull List<ForestChange> updates) {
      super(latest);
      myUpdates = updates;
    }

    /**
     * @return the changes, oldest first, that turn the requested version into the latest forest
     */
    @NotNull
    public List<ForestChange> getUpdates() {
      return myUpdates;
    }

    @Override
    public boolean isFull() {
      return false;
    }

    @Override
    public boolean isEmpty() {
      // An incremental update is empty exactly when it carries no changes.
      return myUpdates.isEmpty();
    }
  }
}
