package com.almworks.jira.structure.api.structure.history;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.ItemIdentity;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * Which history entries to find. Each "is" filter keeps the entries that match one of its values,
 * each "not" filter drops those that match; a null filter, or an empty one of users, is not
 * applied. Among synchronizers, -1 matches the changes of any synchronizer and -2 those made by
 * none.
 */
public class HistoryQuery {
  public final Iterable<HistoryEntry.Operation> operations;
  public final LongList isIssues;
  public final LongList notIssues;
  public final LongList isStructures;
  public final LongList notStructures;
  public final Collection<String> isUsers;
  public final Collection<String> notUsers;
  public final LongList isProjects;
  public final LongList notProjects;
  public final LongList isSynchronizers;
  public final LongList notSynchronizers;
  public final Set<ItemIdentity> isAncestors;
  public final Set<ItemIdentity> notAncestors;
  public final Date from;
  public final Date to;
  public final Integer limit;

  public HistoryQuery(@Nullable Iterable<HistoryEntry.Operation> operations,
    @Nullable LongList isIssues, @Nullable LongList notIssues,
    @Nullable LongList isStructures, @Nullable LongList notStructures,
    @Nullable Collection<String> isUsers, @Nullable Collection<String> notUsers,
    @Nullable LongList isProjects, @Nullable LongList notProjects,
    @Nullable LongList isSynchronizers, @Nullable LongList notSynchronizers,
    @Nullable Set<ItemIdentity> isAncestors, @Nullable Set<ItemIdentity> notAncestors,
    @Nullable Date from, @Nullable Date to, @Nullable Integer limit)
  {
    this.operations = operations;
    this.isIssues = isIssues;
    this.notIssues = notIssues;
    this.isStructures = isStructures;
    this.notStructures = notStructures;
    this.isUsers = isUsers;
    this.notUsers = notUsers;
    this.isProjects = isProjects;
    this.notProjects = notProjects;
    this.isSynchronizers = isSynchronizers;
    this.notSynchronizers = notSynchronizers;
    this.isAncestors = isAncestors;
    this.notAncestors = notAncestors;
    this.from = from;
    this.to = to;
    this.limit = limit;
  }
}
