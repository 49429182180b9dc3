/*
 * Translates an activity stream request into a structure history query. The four history
 * operations are paired one to one with stream verbs. getOperations filters the item activity
 * pairs by the request, keeps each verb and maps it back to its operation. createQuery combines
 * those operations with the caller's id and ancestor lists and with the request's user and date
 * filters.
 */
package com.almworks.jira.structure.streams;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryQuery;
import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.api.common.Pairs;
import com.atlassian.streams.spi.Filters;
import com.atlassian.streams.spi.StandardStreamsFilterOption;
import com.google.common.base.Functions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class IssueActivities {
  /**
   * Each of the four operations maps to a distinct verb, which lets the inverse view below turn a
   * verb back into its operation.
   */
  public static final BiMap<HistoryEntry.Operation, ActivityVerb> TYPES_TO_VERBS = ImmutableBiMap.<HistoryEntry.Operation, ActivityVerb>of(
    HistoryEntry.Operation.ADD, StructureStreams.Verbs.ADD,
    HistoryEntry.Operation.COPY, StructureStreams.Verbs.COPY,
    HistoryEntry.Operation.MOVE, StructureStreams.Verbs.MOVE,
    HistoryEntry.Operation.REMOVE, StructureStreams.Verbs.REMOVE);
  public static final BiMap<ActivityVerb, HistoryEntry.Operation> VERBS_TO_TYPES = TYPES_TO_VERBS.inverse();

  /** List of possible activity options */
  public static final List<Pair<ActivityObjectType, ActivityVerb>> ACTIVITIES = ImmutableList.of(
    Pair.pair(StructureStreams.ObjectTypes.ITEM, StructureStreams.Verbs.ADD),
    Pair.pair(StructureStreams.ObjectTypes.ITEM, StructureStreams.Verbs.COPY),
    Pair.pair(StructureStreams.ObjectTypes.ITEM, StructureStreams.Verbs.MOVE),
    Pair.pair(StructureStreams.ObjectTypes.ITEM, StructureStreams.Verbs.REMOVE)
  );

  public static HistoryQuery createQuery(ActivityRequest request,
    LongList isIssues, LongList notIssues,
    LongList isProjects, LongList notProjects,
    LongList isStructures, LongList notStructures,
    LongList isSynchronizers, LongList notSynchronizers,
    Set<ItemIdentity> isAncestors, Set<ItemIdentity> notAncestors,
    Iterable<HistoryEntry.Operation> operations)
  {
    // The user filter is read from the request's standard filters under the USER key, once for
    // included values and once for excluded values. The dates come from the request's minimum and
    // maximum, and the final argument is passed as null.
    return new HistoryQuery(operations,
      isIssues, notIssues,
      isStructures, notStructures,
      Filters.getIsValues(request.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey())),
      Filters.getNotValues(request.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey())),
      isProjects, notProjects, isSynchronizers, notSynchronizers,
      isAncestors, notAncestors, toDate(Filters.getMinDate(request)), toDate(Filters.getMaxDate(request)),
      null);
  }

  private static Date toDate(Option<Date> minDate) {
    // A null reference and an undefined option both become null, so an absent bound is passed on
    // as null. The method is used for the maximum date as well as the minimum.
    return minDate != null && minDate.isDefined() ? minDate.get() : null;
  }

  public static Iterable<HistoryEntry.Operation> getOperations(ActivityRequest request) {
    // The result is a lazy view, so filtering and mapping run again each time it is iterated.
    // Every verb in ACTIVITIES has an entry in VERBS_TO_TYPES, so the map lookup finds a value for
    // each pair that passes the filter. For example, a request allowing only item moves yields
    // just MOVE.
    return Iterables.transform(Iterables.transform(Iterables.filter(ACTIVITIES, Filters.inActivities(request)), Pairs.<ActivityObjectType, ActivityVerb>second()),
      Functions.forMap(VERBS_TO_TYPES));
  }
}
