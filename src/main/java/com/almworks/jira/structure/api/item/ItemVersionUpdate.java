/*
 * Describes item changes between two versions. The base class is incremental: isFull is false, and
 * isEmpty holds when the affected set is empty. Total means reload everything from
 * DataVersion.ZERO; Empty means no change, with the same version at both ends.
 */
package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.pull.VersionedDataUpdate;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Set;

/**
 * Changes of items since some version. An incremental update lists the affected items; a full
 * update means that any item may have changed.
 */
public abstract class ItemVersionUpdate extends VersionedDataUpdate {
  protected ItemVersionUpdate(@NotNull DataVersion version) {
    super(version);
  }

  @NotNull
  public abstract DataVersion getFromVersion();

  @NotNull
  public abstract Set<ItemIdentity> getAffectedItems();

  @Override
  public boolean isFull() {
    return false;
  }

  @Override
  public boolean isEmpty() {
    // Total overrides this, since its empty item set would otherwise make a full update read as
    // empty.
    return getAffectedItems().isEmpty();
  }

  public static class Total extends ItemVersionUpdate {
    public Total(@NotNull DataVersion version) {
      super(version);
    }

    @NotNull
    @Override
    public DataVersion getFromVersion() {
      return DataVersion.ZERO;
    }

    @NotNull
    @Override
    public Set<ItemIdentity> getAffectedItems() {
      return Collections.emptySet();
    }

    @Override
    public boolean isFull() {
      return true;
    }

    @Override
    public boolean isEmpty() {
      // A full update lists no items yet still means reload, so it is never empty.
      return false;
    }

    @Override
    public String toString() {
      return "Total[" + getVersion() + "]";
    }
  }

  public static class Empty extends ItemVersionUpdate {
    public Empty(@NotNull DataVersion version) {
      super(version);
    }

    @NotNull
    @Override
    public DataVersion getFromVersion() {
      // Both ends are the same version, and the inherited isEmpty returns true because the item
      // set is empty.
      return getVersion();
    }

    @NotNull
    @Override
    public Set<ItemIdentity> getAffectedItems() {
      return Collections.emptySet();
    }

    @Override
    public String toString() {
      return "Empty[" + getVersion() + "]";
    }
  }
}
