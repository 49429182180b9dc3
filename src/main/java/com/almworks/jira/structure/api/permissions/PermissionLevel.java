package com.almworks.jira.structure.api.permissions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access level to a structure or view. Each level includes the levels below it. EDIT_GENERATORS
 * is the older name of AUTOMATE, kept for data written before AUTOMATE existed; both have the
 * same rank.
 */
public enum PermissionLevel {
  NONE(0, 0),
  VIEW(1, 1),
  EDIT(2, 2),
  EDIT_GENERATORS(4, 3),
  AUTOMATE(5, 3),
  ADMIN(3, 4);

  private final int mySerial;
  private final int myRank;

  PermissionLevel(int serial, int rank) {
    mySerial = serial;
    myRank = rank;
  }

  /** @return the number that stands for this level in stored data */
  public int getSerial() {
    return mySerial;
  }

  /** @return true if this level grants everything that {@code level} grants */
  public boolean includes(@Nullable PermissionLevel level) {
    return level == null || myRank >= level.myRank;
  }

  /** @return the level stored as {@code serial}; NONE for an unknown number */
  @NotNull
  public static PermissionLevel fromSerial(@Nullable Integer serial) {
    if (serial != null) {
      for (PermissionLevel level : values()) {
        if (level.mySerial == serial) return level;
      }
    }
    return NONE;
  }
}
