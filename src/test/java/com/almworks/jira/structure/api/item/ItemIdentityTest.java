/*
 * Checks ItemIdentity's string form: long ids print as type/number and string ids as type/(text),
 * and parse reverses both while keeping the two kinds apart even for the same digits.
 */
package com.almworks.jira.structure.api.item;

import org.junit.Test;

import java.text.ParseException;

import static org.junit.Assert.*;

public class ItemIdentityTest {
  @Test
  public void stringFormTellsLongIdsFromStringIdsAndRefusesWhatItCannotRead() throws ParseException {
    assertEquals("t/5", ItemIdentity.longId("t", 5).toString());
    assertEquals("t/(5)", ItemIdentity.stringId("t", "5").toString());
    assertEquals(ItemIdentity.longId("t", -1), ItemIdentity.parse("t/-1"));
    assertEquals(ItemIdentity.stringId("t", "5"), ItemIdentity.parse("t/(5)"));
    assertNotEquals(ItemIdentity.parse("t/5"), ItemIdentity.parse("t/(5)"));
    assertEquals(ItemIdentity.stringId("t", ""), ItemIdentity.parse("t/()"));
    // Each input must throw ParseException: null, a missing part, a non-number outside
    // parentheses, an unclosed parenthesis, or a space before the id.
    for (String bad : new String[] {null, "t", "/5", "t/", "t/x", "t/(x", "t/ 5"}) {
      try {
        ItemIdentity.parse(bad);
        fail(bad);
      } catch (ParseException expected) {
        // refused
      }
    }
  }
}
