package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.pull.DataVersion;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VersionedCyclicBufferTest {
  /** A client gets what it missed, in order, while the buffer still holds it, else a full update. */
  @Test
  public void updateHoldsMissedElementsOrAsksForFullReload() {
    VersionedCyclicBuffer<Long> buffer = new VersionedCyclicBuffer<>(VersionedCyclicBuffer.longArrayStorage(4));
    List<DataVersion> seen = new ArrayList<>();
    seen.add(buffer.getCurrentVersion());
    for (long i = 1; i <= 5; i++) {
      buffer.push(i);
      seen.add(buffer.getCurrentVersion());
    }
    assertTrue(buffer.getUpdate(seen.get(5)).isEmpty());
    // the last pushes are read across the end of the storage
    assertEquals("[3, 4, 5]", update(buffer, seen.get(2)));
    assertEquals("[2, 3, 4, 5]", update(buffer, seen.get(1)));
    assertEquals("full", update(buffer, seen.get(0)));
    assertEquals("full", update(buffer, seen.get(5).increment()));
    assertEquals("full", update(buffer, new DataVersion(seen.get(5).getSignature() + 1, 3)));
  }

  private static String update(VersionedCyclicBuffer<Long> buffer, DataVersion from) {
    VersionedCyclicBuffer.Update<Long> update = buffer.getUpdate(from);
    return update.isFull() ? "full" : new ArrayList<>(update.getUpdatedElements()).toString();
  }
}
