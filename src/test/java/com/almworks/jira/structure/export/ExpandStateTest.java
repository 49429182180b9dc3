/*
 * Parses expand-state strings with ExpandState.parse(text, minimum level) and checks isExpanded by
 * row id and depth, plus the canonical text from toString. In "1.+5.-7.x.+y", level 1 expands
 * depth 0 only, "+5" and "-7" override that for single rows, and the unreadable parts "x" and "+y"
 * drop out of the canonical form.
 */
package com.almworks.jira.structure.export;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExpandStateTest {
  @Test
  public void levelAndOverridesDecideWhatIsExpanded() {
    ExpandState state = ExpandState.parse("1.+5.-7.x.+y", 0);
    assertTrue(state.isExpanded(3, 0));
    assertFalse(state.isExpanded(7, 0));
    assertFalse(state.isExpanded(3, 1));
    assertTrue(state.isExpanded(5, 1));
    assertEquals("1.+5.-7", state.toString());
    // "--" and a lower level are raised to the minimum; no state expands everything
    assertEquals("2", ExpandState.parse("--", 2).toString());
    assertEquals("2", ExpandState.parse("1", 2).toString());
    assertTrue(ExpandState.parse("", 0).isExpanded(1, 100));
    assertEquals("++", ExpandState.parse("3.++", 0).toString());
  }
}
