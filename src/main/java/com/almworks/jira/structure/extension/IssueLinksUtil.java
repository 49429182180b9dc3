package com.almworks.jira.structure.extension;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongList;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.issuelink.IssueLinksBulkSource;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that turn parent issue IDs into the IDs of issues linked to them, dropping issues
 * the current user cannot see or that fall out of scope.
 */
public class IssueLinksUtil {
  private static final Logger logger = LoggerFactory.getLogger(IssueLinksUtil.class);

  /**
   * Retrieves IDs of issues that are linked to one of the issues in {@code issueIds}, using {@code linkTypeId} and considering {@code direction}, filtered by
   * permissions and project scope, and optionally retrieving link details to pass it into {@code linkConsumer} and
   * ignoring IDs returned by {@code findIgnorable}.
   * <p>
   * <b>Order</b>: children passed to {@code linkConsumer} are ordered according to their links order (ordered by sequence or by ID, if {@code orderBySequence} = false).
   *
   * @param issueIds   the parent issues, the children of which the method looks for
   * @param linkTypeId see {@link IssueLinkManager#getLinkTypes() link types} from {@link IssueLinkManager}
   * @param direction  directionality of the links
   * @param linkSource source of link information, also {@link IssueLinksBulkSource}
   * @param scopeCache optional cache of project scopes, out-of-scope issues will be excluded from the result
   * @param linkConsumer optional consumer of parent-to-child link pairs for results retrieved
   */
  @SuppressWarnings("unchecked")
  public static LongSizedIterable collectMatchingLinkedIssues(@NotNull LongSizedIterable issueIds, @Nullable Long linkTypeId,
      @NotNull LinkDirection direction, boolean orderBySequence, @NotNull IssueLinksBulkSource linkSource,
      @Nullable ForestAccessCache permissionsCache, @Nullable ProjectScopeCache scopeCache,
      @Nullable Function<LongSizedIterable, LongSizedIterable> findIgnorable, @Nullable BiConsumer<Long, LongList> linkConsumer)
  {
    // A single link type is wrapped in a one-element list. A null linkTypeId therefore ends in the
    // empty result from the check below.
    return collectMatchingLinkedIssues(issueIds, Collections.singletonList(linkTypeId), direction, orderBySequence, linkSource, permissionsCache,
        scopeCache, findIgnorable, linkConsumer);
  }

  /**
   * Retrieves IDs of issues that are linked to one of the issues in {@code issueIds}, using {@code linkTypeIds} and considering {@code direction}, filtered by
   * permissions and project scope, and optionally retrieving link details to pass it into {@code linkConsumer} and
   * ignoring IDs returned by {@code findIgnorable}.
   * <p>
   * <b>Order</b>: children passed to {@code linkConsumer} are ordered according to their links order (ordered by sequence or by ID, if {@code orderBySequence} = false).
   * linkTypeIds are iterated according to its order in the {@code linkTypeIds}, though.
   *
   * @param issueIds   the parent issues, the children of which the method looks for
   * @param linkTypeIds see {@link IssueLinkManager#getLinkTypes() link types} from {@link IssueLinkManager}
   * @param direction  directionality of the links
   * @param linkSource source of link information, also {@link IssueLinksBulkSource}
   * @param scopeCache optional cache of project scopes, out-of-scope issues will be excluded from the result
   * @param linkConsumer optional consumer of parent-to-child link pairs for results retrieved
   */
  @SuppressWarnings("unchecked")
  public static LongSizedIterable collectMatchingLinkedIssues(@NotNull LongSizedIterable issueIds, @NotNull List<Long> linkTypeIds,
      @NotNull LinkDirection direction, boolean orderBySequence, @NotNull IssueLinksBulkSource linkSource, @Nullable ForestAccessCache permissionsCache,
      @Nullable ProjectScopeCache scopeCache, @Nullable Function<LongSizedIterable, LongSizedIterable> findIgnorable,
      @Nullable BiConsumer<Long, LongList> linkConsumer)
  {
    // Null entries are skipped. If every entry is null, or the list is empty, the empty set is
    // returned and no link lookup is made.
    if (linkTypeIds.stream().noneMatch(Objects::nonNull)) {
      return LongSet.EMPTY;
    }

    boolean hasConsumer = linkConsumer != null;
    // The per-parent map is filled only when a consumer exists, so without one it starts with zero
    // capacity.
    LongObjHppcOpenHashMap<WritableLongList> parentChildren = LongObjHppcOpenHashMap.createForAdd(hasConsumer ? issueIds.size() : 0);
    WritableLongSet allChildren = LongOpenHashSet.createForAdd(issueIds.size());
    linkTypeIds.stream().filter(Objects::nonNull).forEach(linkTypeId -> {
      linkSource.findLinks(issueIds, linkTypeId, direction, orderBySequence ? IssueLinksBulkSource.LinkOrdering.SEQUENCE : IssueLinksBulkSource.LinkOrdering.ID,
          false, false,
          (parent, child, ltid, linkId) -> {
            if (hasConsumer) {
              WritableLongList children = parentChildren.get(parent);
              if (children == null) {
                parentChildren.put(parent, children = new LongArray(1));
              }
              // With several link types, the same child can reach a parent through more than one
              // type, and only its first position is kept. The contains scan is linear, so it is
              // skipped when there is a single type.
              if (linkTypeIds.size() == 1 || !children.contains(child)) {
                children.add(child);
              }
            }
            // This is a set, so a child linked from several parents is counted once.
            allChildren.add(child);
          });
    });

    if (allChildren.isEmpty()) {
      return LongSet.EMPTY;
    }

    // Filters run in a fixed order: ignorable IDs first, then permissions, then scope. Each step
    // returns early when nothing is left, so later filters never get an empty set.
    if (findIgnorable != null) {
      allChildren.removeAll(findIgnorable.apply(allChildren));
      if (allChildren.isEmpty()) {
        return LongSet.EMPTY;
      }
    }

    if (permissionsCache != null) {
      applyFilter(allChildren, (issueIds1, filtered) -> permissionsCache.collectInvisibleIssues(issueIds1, StructureAuth.getUser(),
          StructureAuth.isSecurityOverridden(), filtered));
      if (allChildren.isEmpty()) {
        return LongSet.EMPTY;
      }
    }

    if (scopeCache != null) {
      applyFilter(allChildren, scopeCache::collectOutOfScopeIssues);
      if (allChildren.isEmpty()) {
        return LongSet.EMPTY;
      }
    }

    // Each parent's list is pruned to the children that passed every filter, keeping link order.
    // Parents left with no children are not passed to the consumer.
    if (hasConsumer) {
      parentChildren.forEach(pc -> {
        WritableLongList children = pc.right();
        children.forEach(it -> {
          if (!allChildren.contains(it.value())) {
            it.remove();
          }
        });
        if (!children.isEmpty()) {
          linkConsumer.accept(pc.left(), children);
        }
      });
    }

    // The same mutable set is returned. It carries no order; only the consumer lists are ordered.
    return allChildren;
  }

  /**
   * The filter writes rejected IDs into a separate collector and they are removed afterwards. This
   * way the set is never changed while the filter iterates it. Half the size is only an initial
   * capacity.
   */
  private static void applyFilter(WritableLongSet issueIdsToFilter, BiConsumer<LongIterable, LongCollector> filter) {
    LongOpenHashSet filtered = new LongOpenHashSet(issueIdsToFilter.size() / 2);
    filter.accept(issueIdsToFilter, filtered);
    issueIdsToFilter.removeAll(filtered);
  }

  @NotNull
  public static LongList collectMatchingLinkedIssues(long issueId, long linkTypeId, @NotNull LinkDirection linkDirection,
      @Nullable Query scopeQuery, boolean checkScope, @NotNull IssueLinkManager linkManager, @NotNull ForestAccessCache permissionsChecker,
      @NotNull ProjectScopeCache scopeChecker, @NotNull StructurePluginHelper helper) {
    return collectMatchingLinkedIssues(new LongList.Single(issueId), linkTypeId, linkDirection, scopeQuery, checkScope,
        linkManager, permissionsChecker, scopeChecker, helper);
  }

  @NotNull
  public static LongList collectMatchingLinkedIssues(@NotNull LongIterable issueIds, long linkTypeId, @NotNull LinkDirection linkDirection,
      @Nullable Query scopeQuery, boolean checkScope, @NotNull IssueLinkManager linkManager, @NotNull ForestAccessCache permissionsChecker,
      @NotNull ProjectScopeCache scopeChecker, @NotNull StructurePluginHelper helper) {
    // Linked issues come straight from IssueLinkManager, ordered by link ID and without
    // duplicates.
    LongList issues = collectLinkedIssues(issueIds, linkTypeId, linkDirection, linkManager);
    if (issues.isEmpty()) {
      return LongList.EMPTY;
    }
    LongArray result = toLongArray(issues);
    // One buffer is reused for every filtering step; remove() clears it after each use.
    LongOpenHashSet removed = new LongOpenHashSet();
    permissionsChecker.collectInvisibleIssues(
        result, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), removed);
    result = remove(result, removed);
    if (!result.isEmpty() && scopeQuery != null) {
      try {
        helper.matchIssues(result, scopeQuery, false, removed);
        result = remove(result, removed);
      } catch (SearchException e) {
        // If the search fails, the whole result is cleared, so a failing scope query yields no
        // issues rather than unfiltered ones.
        logger.warn("error checking project scope", e);
        result.clear();
      }
    }
    if (!result.isEmpty() && checkScope) {
      scopeChecker.collectOutOfScopeIssues(result, removed);
      result = remove(result, removed);
    }
    // The shared empty constant is returned instead of an empty array.
    return result.isEmpty() ? LongList.EMPTY : result;
  }

  /** Collect ID's of linked issues, order them by link ID. */
  @NotNull
  private static LongList collectLinkedIssues(@NotNull LongIterable issueIds, long linkTypeId, @NotNull LinkDirection linkDirection, @NotNull IssueLinkManager linkManager) {
    List<IssueLink> links = new ArrayList<>();
    // For any-direction lookups, inward link IDs are remembered. After the combined sort, each
    // link can then still be resolved to its far end.
    LongOpenHashSet inwardLinks = linkDirection.isAny() ? new LongOpenHashSet() : null;
    for (LongIterator it : issueIds) {
      if (linkDirection.includesOutward()) {
        List<IssueLink> outwardList = linkManager.getOutwardLinks(it.value());
        for (IssueLink link : outwardList) {
          if (StructureUtil.nnl(link.getLinkTypeId()) == linkTypeId) {
            links.add(link);
          }
        }
      }
      if (linkDirection.includesInward()) {
        List<IssueLink> inwardList = linkManager.getInwardLinks(it.value());
        for (IssueLink link : inwardList) {
          if (StructureUtil.nnl(link.getLinkTypeId()) == linkTypeId) {
            links.add(link);
            if (inwardLinks != null) {
              inwardLinks.add(StructureUtil.nnl(link.getId()));
            }
          }
        }
      }
    }
    if (links.isEmpty()) {
      return LongList.EMPTY;
    }
    // Sorting mixes outward and inward links, so the result follows link ID order across both
    // directions.
    links.sort(La.comparator(JiraFunc.LINK_ID));
    LongArray issues = new LongArray();
    final LongOpenHashSet issueSet = new LongOpenHashSet(links.size());
    for (IssueLink link : links) {
      // For an inward link the other issue is the source; for an outward link it is the
      // destination.
      boolean inward = linkDirection.isInward() || inwardLinks != null && inwardLinks.exclude(StructureUtil.nnl(link.getId()));
      long otherId = StructureUtil.nnl(inward ? link.getSourceId() : link.getDestinationId());
      // Only positive IDs are kept, and only the first time each appears. For example, links 10→A,
      // 12→B, 15→A give [A, B].
      if (otherId > 0 && issueSet.include(otherId)) {
        issues.add(otherId);
      }
    }
    return issues;
  }

  private static LongArray toLongArray(LongList list) {
    // A list that is already a LongArray is used without copying; later steps modify it.
    return list instanceof LongArray ? (LongArray) list : LongArray.copy(list);
  }

  /** Operation is destructive to contents of removedBuffer. */
  @NotNull
  private static LongArray remove(@NotNull LongArray result, @NotNull WritableLongSet removedBuffer) {
    if (removedBuffer.isEmpty()) return result;
    // Small buffers are removed in place. Larger ones rebuild the array using set lookups. The
    // size is clamped at zero because the buffer may hold IDs that are not in result.
    if (removedBuffer.size() < 6) {
      result.removeAll(removedBuffer);
    } else {
      LongArray newResult = new LongArray(Math.max(0, result.size() - removedBuffer.size()));
      for (LongIterator ii : result) {
        long v = ii.value();
        if (!removedBuffer.contains(v)) {
          newResult.add(v);
        }
      }
      result = newResult;
    }
    // Cleared so the caller can reuse the same buffer for the next step.
    removedBuffer.clear();
    return result;
  }
}
