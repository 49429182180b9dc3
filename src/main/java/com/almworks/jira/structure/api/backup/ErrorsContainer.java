/*
 * A read-only view of the problems gathered while reading a backup, sorted by kind. Most of the
 * collections are maps keyed by a long id, whose values are messages, item sets, id arrays, lists
 * or sets of strings. Two plain collections hold problems that are not tied to an id, and a sorted
 * set of ids.
 */
package com.almworks.jira.structure.api.backup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongSortedSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Problems found while reading a backup, by kind; keys are structure, issue or synchronizer ids.
 */
public interface ErrorsContainer {
  LongObjHppcOpenHashMap<String> getInvalidIssueMessages();

  Map<ItemIdentity, String> getInvalidItemMessages();

  LongObjHppcOpenHashMap<ItemIdentitySet> getInvalidStructureItems();

  LongObjHppcOpenHashMap<ItemIdentitySet> getInvalidHistoryItems();

  LongObjHppcOpenHashMap<String> getInvalidSynchronizerMessages();

  LongObjHppcOpenHashMap<LongArray> getInvalidStructureSynchronizers();

  LongObjHppcOpenHashMap<List<String>> getStructureOtherProblems();

  LongObjHppcOpenHashMap<Set<String>> getStructureFieldResolutionProblems();

  List<String> getOtherProblems();

  LongSortedSet getInvalidStructures();
}
