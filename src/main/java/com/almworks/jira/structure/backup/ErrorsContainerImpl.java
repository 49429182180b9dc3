/*
 * Collects problems found while reading a backup, mostly keyed by structure id. The getters expose
 * the live maps and lists, so callers can add entries directly or through the report methods.
 * getInvalidStructures derives the set of affected structures from five of the per-structure maps
 * instead of storing it separately.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongListSet;
import com.almworks.integers.LongSortedSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.backup.ErrorsContainer;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ErrorsContainerImpl implements ErrorsContainer {
  private final LongObjHppcOpenHashMap<String> myInvalidIssueMessages = new LongObjHppcOpenHashMap<>();
  private final Map<ItemIdentity, String> myInvalidItemMessages = new HashMap<>();
  private final LongObjHppcOpenHashMap<ItemIdentitySet> myInvalidStructureItems = new LongObjHppcOpenHashMap<>();
  private final LongObjHppcOpenHashMap<ItemIdentitySet> myInvalidHistoryItems = new LongObjHppcOpenHashMap<>();
  private final LongObjHppcOpenHashMap<LongArray> myInvalidStructureSynchronizers = new LongObjHppcOpenHashMap<>();
  private final LongObjHppcOpenHashMap<String> myInvalidSynchronizerMessages = new LongObjHppcOpenHashMap<>();
  private final LongObjHppcOpenHashMap<List<String>> myStructureOtherProblems = new LongObjHppcOpenHashMap<>();
  private final LongObjHppcOpenHashMap<Set<String>> myStructureFieldResolutionProblems = new LongObjHppcOpenHashMap<>();
  private final List<String> myOtherProblems = new ArrayList<>();

  @Override
  public LongObjHppcOpenHashMap<String> getInvalidIssueMessages() {
    return myInvalidIssueMessages;
  }

  @Override
  public Map<ItemIdentity, String> getInvalidItemMessages() {
    return myInvalidItemMessages;
  }

  @Override
  public LongObjHppcOpenHashMap<ItemIdentitySet> getInvalidStructureItems() {
    return myInvalidStructureItems;
  }

  @Override
  public LongObjHppcOpenHashMap<ItemIdentitySet> getInvalidHistoryItems() {
    return myInvalidHistoryItems;
  }

  @Override
  public LongObjHppcOpenHashMap<String> getInvalidSynchronizerMessages() {
    return myInvalidSynchronizerMessages;
  }

  @Override
  public LongObjHppcOpenHashMap<LongArray> getInvalidStructureSynchronizers() {
    return myInvalidStructureSynchronizers;
  }

  @Override
  public LongObjHppcOpenHashMap<List<String>> getStructureOtherProblems() {
    return myStructureOtherProblems;
  }

  /**
   * Appends to the structure's list and creates the list on the first report; duplicates are kept,
   * so reporting the same message twice lists it twice.
   */
  public void reportStructureOtherProblem(long structureId, String message) {
    LongObjHppcOpenHashMap<List<String>> otherProblems = getStructureOtherProblems();
    if (otherProblems.containsKey(structureId)) {
      // lget() returns the value found by the containsKey call just above, so nothing may change
      // the map between the two calls.
      otherProblems.lget().add(message);
    } else {
      otherProblems.put(structureId, Lists.newArrayList(message));
    }
  }

  @Override
  public LongObjHppcOpenHashMap<Set<String>> getStructureFieldResolutionProblems() {
    return myStructureFieldResolutionProblems;
  }

  /**
   * Unlike reportStructureOtherProblem, messages go into a LinkedHashSet, so a repeated message is
   * stored once and the order of first reports is kept.
   */
  public void reportStructureFieldResolutionProblem(long structureId, String message) {
    LongObjHppcOpenHashMap<Set<String>> otherProblems = getStructureFieldResolutionProblems();
    if (otherProblems.containsKey(structureId)) {
      otherProblems.lget().add(message);
    } else {
      Set<String> problems = new LinkedHashSet<>();
      problems.add(message);
      otherProblems.put(structureId, problems);
    }
  }

  public void reportProblem(String text) {
    myOtherProblems.add(text);
  }

  @Override
  public List<String> getOtherProblems() {
    return myOtherProblems;
  }

  /**
   * Merges the keys of the structure item, history item, structure synchronizer, other-problem and
   * field-resolution maps, then sorts them and removes duplicates. For keys {7, 3} and {3, 9} the
   * result is [3, 7, 9]. The issue, item and synchronizer message maps are not consulted.
   */
  @Override
  public LongSortedSet getInvalidStructures() {
    LongArray structures = new LongArray();
    structures.addAll(myInvalidStructureItems.keySet());
    structures.addAll(myInvalidHistoryItems.keySet());
    structures.addAll(myInvalidStructureSynchronizers.keySet());
    structures.addAll(myStructureOtherProblems.keySet());
    structures.addAll(myStructureFieldResolutionProblems.keySet());
    // setFromSortedUniqueList needs sorted, duplicate-free input, which sortUnique has just
    // produced.
    structures.sortUnique();
    return LongListSet.setFromSortedUniqueList(structures);
  }
}
