/*
 * Checks that a system property sets the run order of pending synchronizers.
 */
package com.almworks.jira.structure.sync;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

public class SynchronizersOrderingTest {
  /** Pending synchronizers run in the order of the first element that names them (short name, instance id, module key), the rest after. */
  @Test
  public void ordersByFirstMatchingElement() {
    // The property must be set before SynchronizersOrdering is built and is cleared in finally
    // right after, so no other code sees it; the empty element and "bogus" name nothing here.
    System.setProperty("structure.sync.order", "filter,7,,bogus,com.x:y");
    SynchronizersOrdering ordering;
    try {
      ordering = new SynchronizersOrdering();
    } finally {
      System.clearProperty("structure.sync.order");
    }
    List<SynchronizersOrdering.OrderableSynchronizerData> syncs = new ArrayList<>();
    String links = "com.almworks.jira.structure:sync-links";
    // Pairs of instance id and module key; 4 has no module key.
    for (Object[] s : new Object[][] {{1L, links}, {2L, "com.x:y"}, {7L, links}, {3L, "com.almworks.jira.structure:sync-filter"}, {4L, null}}) {
      syncs.add(new SynchronizersOrdering.OrderableSynchronizerData() {
        public String getSynchronizerModuleKey() {
          return (String) s[1];
        }

        public long getId() {
          return (Long) s[0];
        }
      });
    }
    ordering.sortPendingSynchronizers(syncs);
    // 3 matches "filter", the short name of its key, 7 matches its id, and 2 matches its full key;
    // 1 and 4 match nothing and follow in their input order.
    assertEquals("[3, 7, 2, 1, 4]", syncs.stream().map(s -> String.valueOf(s.getId())).collect(Collectors.toList()).toString());
  }
}
