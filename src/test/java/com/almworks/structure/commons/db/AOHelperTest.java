/*
 * Checks AOHelper's Where conditions against StructurePropertyAO rows in the host database. The
 * test inserts five rows, queries them with single and combined conditions, streams them and
 * deletes them. A random id base and a unique key prefix tell this instance's rows apart from any
 * other rows in the shared database.
 */
package com.almworks.structure.commons.db;

import com.almworks.jira.structure.db.StructurePropertyAO;
import net.java.ao.DBParam;
import org.junit.Test;

import java.util.*;
import java.util.stream.Collectors;

import static com.almworks.jira.structure.db.StructurePropertyAO.*;
import static com.almworks.structure.commons.db.AOHelper.*;
import static host.RunningHost.component;
import static org.junit.Assert.assertEquals;

/** Conditions of the plug-in's queries over the host's database, their values passed as parameters. */
public class AOHelperTest {
  private final AOHelper myAO = component(AOHelper.class);
  /**
   * The base lies above 9,000,000,000 plus a random multiple of 10, so the ids base through
   * base+2499 change between runs.
   */
  private final long myBase = 9_000_000_000L + new Random().nextInt(1_000_000) * 10L;
  private final String myPrefix = "aohelper-" + UUID.randomUUID() + ":";

  @Test
  public void conditionsCombineInOrderAndHandleNullsAndManyValues() {
    for (int i = 0; i < 5; i++) {
      // Row i gets key prefix+i and structure id base+i; even rows 0, 2 and 4 get a null value,
      // odd rows get "v1" or "v3".
      myAO.create(StructurePropertyAO.class, new DBParam(COMPOSITE_KEY, myPrefix + i), new DBParam(STRUCTURE_ID, myBase + i),
        new DBParam(VALUE, i % 2 == 0 ? null : "v" + i));
    }
    List<Long> many = new ArrayList<>();
    // 2490 ids that match no row, plus base+1 and base+3, test whereIn with a list of 2492 values.
    for (long i = 10; i < 2500; i++) many.add(myBase + i);
    many.addAll(Arrays.asList(myBase + 1, myBase + 3));
    assertEquals("[1, 3]", found(whereIn(STRUCTURE_ID, many)));
    // The range base+1 to base+3 finds 1, 2 and 3, and whereNotIn drops 2, leaving [1, 3].
    assertEquals("[1, 3]", found(whereGtEq(STRUCTURE_ID, myBase + 1), whereLt(STRUCTURE_ID, myBase + 4),
      whereNotIn(STRUCTURE_ID, Collections.singletonList(myBase + 2))));
    // whereEq with null matches the rows whose value is null.
    assertEquals("[0, 2, 4]", found(whereGtEq(STRUCTURE_ID, myBase), whereEq(VALUE, null)));
    assertEquals("[3]", found(whereGtEq(STRUCTURE_ID, myBase), whereEq(VALUE, "v3")));
    assertEquals("[]", found(whereIn(COMPOSITE_KEY, Collections.emptyList())));
    assertEquals("[0, 1, 2, 3, 4]", found(whereLtEq(STRUCTURE_ID, myBase + 4), whereNotIn(COMPOSITE_KEY, Collections.emptyList())));

    int[] streamed = {0};
    myAO.stream(StructurePropertyAO.class, p -> {
      streamed[0]++;
      // Throwing Enough from the callback stops the stream after the first row, and the test still
      // passes.
      throw new Enough();
    }, whereGtEq(STRUCTURE_ID, myBase));
    assertEquals(1, streamed[0]);
    // delete returns the number of rows removed, which is all five test rows.
    assertEquals(5, myAO.delete(StructurePropertyAO.class, whereGtEq(STRUCTURE_ID, myBase), whereLtEq(STRUCTURE_ID, myBase + 4)));
  }

  /** Row numbers of this test's rows that the conditions find. */
  private String found(Where... where) {
    // The prefix filter drops rows that are not this test's; sorting the one-digit strings gives
    // numeric order.
    return myAO.find(StructurePropertyAO.class, where).stream().map(StructurePropertyAO::getKey).filter(k -> k.startsWith(myPrefix))
      .map(k -> k.substring(myPrefix.length())).sorted().collect(Collectors.toList()).toString();
  }
}
