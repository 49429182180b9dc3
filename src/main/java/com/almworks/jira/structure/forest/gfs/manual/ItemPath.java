package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A generated row named by the path to it from a row of the skeleton or from the top: each step is
 * a row id or the item (and semantics) of a row under the previous step.
 */
public final class ItemPath implements RowIdentity {
  @NotNull
  private final List<RowSpec> myPath;

  public ItemPath(@NotNull List<RowSpec> path) {
    myPath = Collections.unmodifiableList(path);
  }

  @NotNull
  public List<RowSpec> getPath() {
    return myPath;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ItemPath && ((ItemPath) o).myPath.equals(myPath);
  }

  @Override
  public int hashCode() {
    return myPath.hashCode();
  }

  @Override
  public String toString() {
    return myPath.toString();
  }

  public interface RowSpec {
  }

  public static final class RowIdSpec implements RowSpec {
    private final long myRowId;

    public RowIdSpec(long rowId) {
      myRowId = rowId;
    }

    public long getRowId() {
      return myRowId;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof RowIdSpec && ((RowIdSpec) o).myRowId == myRowId;
    }

    @Override
    public int hashCode() {
      return Long.hashCode(myRowId);
    }

    @Override
    public String toString() {
      return String.valueOf(myRowId);
    }
  }

  public static final class ItemIdSpec implements RowSpec {
    @NotNull
    private final ItemIdentity myItemId;
    private final long mySemantics;
    private final boolean myPersistent;

    /**
     * @param persistent true if the item lives on by itself (e.g. an issue), false if it was made
     * for the structure
     */
    public ItemIdSpec(@NotNull ItemIdentity itemId, long semantics, boolean persistent) {
      myItemId = itemId;
      mySemantics = semantics;
      myPersistent = persistent;
    }

    @NotNull
    public ItemIdentity getItemId() {
      return myItemId;
    }

    public long getSemantics() {
      return mySemantics;
    }

    public boolean isPersistent() {
      return myPersistent;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ItemIdSpec)) return false;
      ItemIdSpec that = (ItemIdSpec) o;
      return myItemId.equals(that.myItemId) && mySemantics == that.mySemantics && myPersistent == that.myPersistent;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myItemId, mySemantics, myPersistent);
    }

    @Override
    public String toString() {
      return myItemId + (mySemantics == 0 ? "" : ":" + mySemantics);
    }
  }
}
