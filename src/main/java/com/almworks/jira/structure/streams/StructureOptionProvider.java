/*
 * Supplies the activity stream filter options and activity choices for structure history. Three
 * filter options are built on each call: a select list of structures the user may view, a free
 * list of ancestors, and a select list of synchronizers installed on structures the user
 * administers. Select keys are a padded running index, a colon and an id, built with a format
 * whose width depends on the entry count. Activity choices come from IssueActivities.ACTIVITIES
 * with localized names.
 */
package com.almworks.jira.structure.streams;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.StreamsFilterType;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.StreamsFilterOption;
import com.atlassian.streams.spi.StreamsFilterOptionProvider;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StructureOptionProvider implements StreamsFilterOptionProvider {
  private final I18nResolver myI18nResolver;
  private final StructureManager myStructureManager;
  private final StructureSyncManager mySyncManager;

  public StructureOptionProvider(I18nResolver i18nResolver, StructureManager structureManager,
    StructureSyncManager syncManager)
  {
    myI18nResolver = i18nResolver;
    myStructureManager = structureManager;
    mySyncManager = syncManager;
  }

  @Override
  public Iterable<StreamsFilterOption> getFilterOptions() {
    return ImmutableList.of(
      getStructureOption(),
      getAncestorOption(),
      getSynchronizerOption()
    );
  }

  private StreamsFilterOption getStructureOption() {
    return new StreamsFilterOption.Builder(StructureStreams.STRUCTURE_KEY, StreamsFilterType.SELECT)
      .displayName(myI18nResolver.getText("s.streams.option.structure.name"))
      .i18nKey("s.streams.option.structure.name")
      .values(getStructuresMap())
      .build();
  }

  private Map<String, String> getStructuresMap() {
    List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.VIEW, false);
    // Returning early when there are no structures keeps the size passed to getKeyFormat at one or
    // more.
    if (structures.isEmpty()) return Collections.emptyMap();
    Map<String, String> map = new LinkedHashMap<String, String>();
    String format = getKeyFormat(structures.size());
    int index = 0;
    for (Structure s : structures) {
      // Keys follow the manager's list order. For example, with 12 structures the format is
      // "%2d:%d", so the fourth structure, with id 57, gets the key " 3:57" and its name as the
      // label.
      map.put(String.format(format, index++, s.getId()), s.getName());
    }
    return map;
  }

  /**
   * Counts the decimal digits of size and builds a format that pads the index to that width. Every
   * key then has the same index width, so text order matches index order. For example, size 5
   * gives "%1d:%d" and size 100 gives "%3d:%d".
   */
  private String getKeyFormat(int size) {
    int log10 = 0;
    while (size > 0) {
      size /= 10;
      log10++;
    }
    return "%" + log10 + "d:%d";
  }

  private StreamsFilterOption getAncestorOption() {
    return new StreamsFilterOption.Builder(StructureStreams.ANCESTOR_KEY, StreamsFilterType.LIST)
      .displayName(myI18nResolver.getText("s.streams.option.ancestor.name"))
      .i18nKey("s.streams.option.ancestor.name")
      .unique(true)
      .build();
  }

  private StreamsFilterOption getSynchronizerOption() {
    return new StreamsFilterOption.Builder(StructureStreams.SYNCHRONIZER_KEY, StreamsFilterType.SELECT)
      .displayName(myI18nResolver.getText("s.streams.option.synchronizer.name"))
      .i18nKey("s.streams.option.synchronizer.name")
      .values(getSynchronizersMap())
      .build();
  }

  private Map<String, String> getSynchronizersMap() {
    List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.ADMIN, false);
    Map<String, SyncInstance> orderedSyncs = new LinkedHashMap<String, SyncInstance>();
    for (Structure structure : structures) {
      List<SyncInstance> syncs = mySyncManager.getInstalledSynchronizersForStructure(structure.getId());
      for (SyncInstance sync : syncs) {
        StructureSynchronizer synchronizer = sync.getSynchronizer();
        if (synchronizer != null) {
          // Each label joins the structure name with the synchronizer's description of its
          // parameters. Two synchronizers with the same label share one entry, which holds the
          // later instance at the first one's position. Instances whose synchronizer is null are
          // left out.
          String key = structure.getName() + ": " + synchronizer.getConfigDescription(sync.getParameters());
          orderedSyncs.put(key, sync);
        }
      }
    }

    // The width counts the two fixed entries added before the synchronizers, which keeps it at one
    // digit or more even when no synchronizers are found.
    String format = getKeyFormat(orderedSyncs.size() + 2);
    Map<String, String> map = new LinkedHashMap<String, String>();
    int index = 0;
    // The ids -2 and -1 are paired with the "none" and "any" labels and always take indexes 0 and
    // 1, ahead of every real synchronizer.
    map.put(String.format(format, index++, -2L),
      myI18nResolver.getText("s.streams.option.synchronizer.none"));
    map.put(String.format(format, index++, -1L),
      myI18nResolver.getText("s.streams.option.synchronizer.any"));
    for (Map.Entry<String, SyncInstance> e : orderedSyncs.entrySet()) {
      map.put(String.format(format, index++, e.getValue().getId()), e.getKey());
    }

    return map;
  }

  @Override
  public Iterable<ActivityOption> getActivities() {
    // The result is a lazy view, so names are looked up through the resolver again each time it is
    // iterated.
    return Iterables.transform(IssueActivities.ACTIVITIES, toOption);
  }

  private final Function<Pair<ActivityObjectType, ActivityVerb>, ActivityOption> toOption =
    new Function<Pair<ActivityObjectType, ActivityVerb>, ActivityOption>() {
      public ActivityOption apply(Pair<ActivityObjectType, ActivityVerb> pair) {
        // The message key is built from the key values of the object type and the verb, giving one
        // key per pair in ACTIVITIES.
        final String i18nkey = String.format("s.streams.activity.%s.%s.name", pair.first().key(), pair.second().key());
        return new ActivityOption(myI18nResolver.getText(i18nkey), pair.first(), pair.second());
      }
    };
}
