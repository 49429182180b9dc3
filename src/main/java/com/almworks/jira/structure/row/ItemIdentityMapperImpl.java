/*
 * Gives issues with ids from 1 to Integer.MAX_VALUE their own id as the code, with no stored
 * state. Every other identity gets a negative code counting down from -1, stored in both
 * directions under one lock. Code 0 is never assigned, so unmap(0) is always null.
 */
package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.ObjectIntOpenHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemIdentityMapperImpl implements ItemIdentityMapper {
  private final ObjectIntOpenHashMap<ItemIdentity> myDirect = new ObjectIntOpenHashMap<>();
  private final IntObjectOpenHashMap<ItemIdentity> myReverse = new IntObjectOpenHashMap<>();
  private int myLastCode = -1;
  private final Object myLock = new Object();

  @Override
  public int map(@NotNull ItemIdentity itemId) {
    if (itemId == null) throw new IllegalArgumentException("itemId must not be null");
    if (CoreIdentities.isIssue(itemId)) {
      long issueId = itemId.getLongId();
      if (issueId > 0 && issueId <= Integer.MAX_VALUE) {
        return (int) issueId;
      }
    }
    synchronized (myLock) {
      // lget reads the slot that containsKey just found, so the same identity always gets back its
      // first code.
      if (myDirect.containsKey(itemId)) return myDirect.lget();
      int code = myLastCode--;
      // A code that is not negative means the countdown has wrapped past Integer.MIN_VALUE.
      assert code < 0 : "ItemIdentity code overflow";
      myDirect.put(itemId, code);
      myReverse.put(code, itemId);
      return code;
    }
  }

  @Override
  @Nullable
  public ItemIdentity unmap(int code) {
    if (code == 0) return null;
    if (code > 0) {
      // Positive codes are never stored, and an issue identity is rebuilt directly from the code.
      return CoreIdentities.issue(code);
    }
    synchronized (myLock) {
      return myReverse.get(code);
    }
  }

  /**
   * Sets the next code to hand out. It must be negative so that it cannot collide with issue ids.
   */
  void setLastCode(int code) {
    assert code < 0 : code;
    myLastCode = code;
  }
}
