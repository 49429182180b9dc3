package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The items a value depends on: when one of them changes, the value must be recalculated.
 * Immutable.
 */
public abstract class TrailItemSet {
  private TrailItemSet() {
  }

  @NotNull
  public static TrailItemSet of(@NotNull ItemIdentity... items) {
    return items.length == 0 ? None.NONE : new Items(new LinkedHashSet<>(Arrays.asList(items)));
  }

  public abstract void accept(@NotNull ReadVisitor visitor);

  /**
   * @return true if one of the items is in this set
   */
  public abstract boolean containsAny(@NotNull Collection<ItemIdentity> items);

  /**
   * @return this set with the item added; this set if the item is null
   */
  @NotNull
  public TrailItemSet expand(@Nullable ItemIdentity item) {
    return item == null ? this : union(of(item));
  }

  /**
   * @return the set of the items of both; this set if the other is null
   */
  @NotNull
  public TrailItemSet union(@Nullable TrailItemSet other) {
    if (other == null || other == None.NONE) return this;
    return new Union(this, other);
  }

  /**
   * Receives the contents of a set: single items, whole item types, or all items.
   */
  public interface ReadVisitor {
    void visitItem(ItemIdentity item);

    void visitType(String type);

    void visitAll();
  }

  /**
   * The empty set.
   */
  public static final class None extends TrailItemSet {
    public static final None NONE = new None();

    private None() {
    }

    @Override
    public void accept(@NotNull ReadVisitor visitor) {
    }

    @Override
    public boolean containsAny(@NotNull Collection<ItemIdentity> items) {
      return false;
    }

    @NotNull
    @Override
    public TrailItemSet union(@Nullable TrailItemSet other) {
      return other == null ? this : other;
    }

    @Override
    public String toString() {
      return "[]";
    }
  }

  private static final class Items extends TrailItemSet {
    private final Set<ItemIdentity> myItems;

    Items(Set<ItemIdentity> items) {
      myItems = Collections.unmodifiableSet(items);
    }

    @Override
    public void accept(@NotNull ReadVisitor visitor) {
      for (ItemIdentity item : myItems) {
        visitor.visitItem(item);
      }
    }

    @Override
    public boolean containsAny(@NotNull Collection<ItemIdentity> items) {
      return items.stream().anyMatch(myItems::contains);
    }

    @Override
    public String toString() {
      return myItems.toString();
    }
  }

  private static final class Union extends TrailItemSet {
    private final TrailItemSet myFirst;
    private final TrailItemSet mySecond;

    Union(TrailItemSet first, TrailItemSet second) {
      myFirst = first;
      mySecond = second;
    }

    @Override
    public void accept(@NotNull ReadVisitor visitor) {
      myFirst.accept(visitor);
      mySecond.accept(visitor);
    }

    @Override
    public boolean containsAny(@NotNull Collection<ItemIdentity> items) {
      return myFirst.containsAny(items) || mySecond.containsAny(items);
    }

    @Override
    public String toString() {
      return myFirst + "+" + mySecond;
    }
  }
}
