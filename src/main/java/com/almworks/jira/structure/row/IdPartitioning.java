/*
 * Splits the long row-id space into three kinds: negative ids are temporary, odd positive ids are
 * transient and even positive ids are persistent. It also converts between the positive kinds and
 * their int pks, so that pk 3 becomes transient id 5 or persistent id 6.
 */
package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.util.La;

public class IdPartitioning {
  public static final La<Long, Boolean> TRANSIENT = new La<Long, Boolean>() {
    @Override
    public Boolean la(Long argument) {
      return argument != null && isTransientId(argument);
    }
  };

  public static boolean isTemporaryId(long rowId) {
    return rowId < 0;
  }

  public static boolean isTransientId(long rowId) {
    return rowId > 0 && (rowId & 1L) == 1;
  }

  public static boolean isPersistentId(long rowId) {
    return rowId > 0 && !isTransientId(rowId);
  }

  public static long toIdFromPersistent(int pk) {
    assert !isOverflow(pk) : pk;
    return ((long) pk) << 1;
  }

  public static long toIdFromTransient(int pk) {
    assert !isOverflow(pk) : pk;
    // pk 1 gives id 1 and pk 3 gives id 5. The conversion always produces odd positive ids for
    // positive pks.
    return (((long) pk) << 1) - 1L;
  }

  public static int fromIdToPersistent(long rowId) {
    assert isPersistentId(rowId) : rowId;
    return (int) (rowId >> 1);
  }

  public static int fromIdToTransient(long rowId) {
    assert isTransientId(rowId) : rowId;
    // This is the inverse of toIdFromTransient. For example, id 5 gives (5+1)>>1 = 3.
    return (int) ((rowId + 1L) >> 1);
  }

  /**
   * A pk that is not positive is not a valid pk, including an int counter that has wrapped past
   * Integer.MAX_VALUE.
   */
  public static boolean isOverflow(int pk) {
    return pk <= 0;
  }
}
