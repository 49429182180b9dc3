/*
 * Checks which links LinkCollector.Expand takes from a small parent-to-child link graph. It varies
 * whether expansion may go to parents, to children, to both or to neither, starting from the
 * issues already in the structure. Each case builds the same graph afresh in collect and compares
 * the taken links as sorted strings.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongArray;
import org.junit.Test;

import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

public class LinkCollectorTest {
  /** Links 4 -> 1 -> 2 -> 3 and 5 -> 6 (parent -> child), issue 1 in the structure. */
  @Test
  public void expandTakesLinksByReachabilityAndDirection() {
    assertEquals("[(1, 2), (2, 3)]", collect(false, true, 1));
    assertEquals("[(4, 1)]", collect(true, false, 1));
    assertEquals("[(1, 2), (2, 3), (4, 1)]", collect(true, true, 1));
    // without expansion only links between issues already in the structure are taken
    assertEquals("[(1, 2)]", collect(false, false, 1, 2));
  }

  private static String collect(boolean expandParents, boolean expandChildren, long... inStructure) {
    LinksGraph graph = new LinksGraph();
    graph.add(new Link(4, 1));
    graph.add(new Link(1, 2));
    graph.add(new Link(2, 3));
    graph.add(new Link(5, 6));
    // The same issue ids are passed as both arrays, so the issues in the structure are also the
    // starting points.
    LinkCollector collector = new LinkCollector.Expand(10000, false, LongArray.create(inStructure), LongArray.create(inStructure),
      expandParents, expandChildren);
    // Sorting the string forms makes the result independent of the collector's order, e.g. both
    // directions from 1 give (1, 2), (2, 3), (4, 1) and never the unconnected (5, 6).
    return collector.collect(graph).getLinks().stream().map(Link::toString).sorted().collect(Collectors.toList()).toString();
  }
}
