/*
 * Loads, for each issue, the list of issue-link identities attached to it, either all links or
 * only non-system ones. A preload step runs over the whole batch of items first. It fetches the
 * links, drops system links if asked, drops links with an end the user cannot see, loads the
 * visible issues and stores both lists in the context under fixed keys. loadLinks then reads those
 * objects per item, keeps the links touching the item and sorts them by the issue at the other
 * end. Without the preloaded data, loadLinks returns an empty list.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.structure.commons.issuelink.IssueLinksBulkSource;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.LinkCollectionImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provide objects from {@link IssueLinksBulkSource}.
 */
public class IssueLinkObjectsProvider implements AttributeLoaderProvider {
  private final IssueLinksBulkSource myLinksBulkSource;
  private final IssueLinkTypeManager myIssueLinkTypeManager;
  private final ForestAccessCache myForestAccessCache;
  private final ApplicationProperties myApplicationProperties;
  private final IssueManager myIssueManager;

  public IssueLinkObjectsProvider(IssueLinksBulkSource linksBulkSource,
    IssueLinkTypeManager issueLinkTypeManager,
    ForestAccessCache forestAccessCache,
    ApplicationProperties applicationProperties,
    IssueManager issueManager)
  {
    myLinksBulkSource = linksBulkSource;
    myIssueLinkTypeManager = issueLinkTypeManager;
    myForestAccessCache = forestAccessCache;
    myApplicationProperties = applicationProperties;
    myIssueManager = issueManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
    @NotNull AttributeProviderContext context) throws StructureProviderException
  {
    // "allissuelinkobjects" keeps system links, and "issuelinkobjects" skips them.
    if ("allissuelinkobjects".equals(attributeSpec.getId())) {
      return createLinksLoader(attributeSpec, false);
    }
    if ("issuelinkobjects".equals(attributeSpec.getId())) {
      return createLinksLoader(attributeSpec, true);
    }
    return null;
  }

  private AttributeLoader<?> createLinksLoader(AttributeSpec<?> spec, boolean skipSystem) {
    // Restricted to issue items. The USER dependency follows from preload filtering links by what
    // the context user can see.
    return AttributeLoaders.itemLoader(spec.as(ExtendedValueTools.VALUE_FORMAT))
      .itemType("com.almworks.jira.structure:type-issue")
      .valueFunctionII(this::loadLinks)
      .contextDependencies(AttributeContextDependency.USER)
      .preload((collection, context) -> preload(collection, context, skipSystem))
      .build();
  }

  private void preload(Collection<ItemIdentity> itemIdentities, AttributeContext context, boolean skipSystem) {
    LongArray issueIds = new LongArray();
    for (ItemIdentity itemIdentity : itemIdentities) {
      // Identities that are not issues are ignored, so they never appear among the ends.
      if (CoreIdentities.isIssue(itemIdentity)) {
        issueIds.add(itemIdentity.getLongId());
      }
    }
    LongOpenHashSet idHashSet = new LongOpenHashSet();
    LongOpenHashSet linksSeen = new LongOpenHashSet();
    List<IssueLinkData> storedLinkData = new ArrayList<>();
    // skipSystem is passed to the bulk source and is also checked again on each reported link.
    myLinksBulkSource.findLinks(issueIds, null, LinkDirection.ANY, IssueLinksBulkSource.LinkOrdering.UNORDERED, skipSystem, true, (parent, child, linkTypeId, linkId) -> {
      if (skipSystem) {
        IssueLinkType linkType = myIssueLinkTypeManager.getIssueLinkType(linkTypeId);
        // A link type that cannot be resolved is skipped just like a system link type.
        if (linkType == null || linkType.isSystemLinkType()) {
          return;
        }
      }
      idHashSet.add(parent);
      idHashSet.add(child);
      // Every end is collected for the visibility check, but adding to storedLinkData is gated on
      // linksSeen.include for the link id.
      if (linksSeen.include(linkId)) {
        storedLinkData.add(new IssueLinkData(parent, child, linkId));
      }
    });
    LongArray invisibleIds = new LongArray();
    // Collects the issues the context user cannot see; removing them from idHashSet lets the next
    // step drop links that touch them.
    myForestAccessCache.collectInvisibleIssues(idHashSet, context.getUser(), false, invisibleIds);
    idHashSet.removeAll(invisibleIds);
    // A link survives only if both of its ends remain visible.
    storedLinkData.removeIf(link -> !idHashSet.contains(link.myParent) || !idHashSet.contains(link.myChild));
    List<Long> idList = new ArrayList<>();
    idHashSet.forEach(it -> idList.add(it.value()));
    // Only visible ends are loaded, and this map is what the comparator in loadLinks looks up.
    List<Issue> issueList = myIssueManager.getIssueObjects(idList);
    Map<Long, Issue> issueCache = issueList.stream().collect(Collectors.toMap(Issue::getId, i -> i));
    // Stored unmodifiable because every item in the batch reads the same list and map.
    context.putObject("PRELOADED_LINKS", Collections.unmodifiableList(storedLinkData));
    context.putObject("PRELOADED_ISSUES", Collections.unmodifiableMap(issueCache));
  }

  private List<ItemIdentity> loadLinks(ItemIdentity itemId, ItemAttributeContext context) {
    List<IssueLinkData> storedLinkData = (List<IssueLinkData>) context.getObject("PRELOADED_LINKS");
    Map<Long, Issue> issues = (Map<Long, Issue>) context.getObject("PRELOADED_ISSUES");

    // Null when preload stored nothing under the key; both null and empty give an empty result.
    if (storedLinkData == null || storedLinkData.isEmpty()) {
      return Collections.emptyList();
    }

    long issueId = itemId.getLongId();

    // A link matches when the item is either end. It is emitted as a link identity, not as an
    // issue.
    return storedLinkData.stream().filter(link -> link.myParent == issueId || link.myChild == issueId)
      .sorted(getIssueLinkComparator(issueId, issues))
      .map(link -> CoreIdentities.issueLink(link.myId))
      .collect(Collectors.toList());
  }

  // Orders links by the linked issue, using the sort order of Jira's link collection,
  // falling back to ordering by issue key
  private Comparator<IssueLinkData> getIssueLinkComparator(long issueId, Map<Long, Issue> issues) {
    // The link collection is created only to read its private sortOrder comparator through
    // CommonHacks.getField. Any exception there falls back to ordering by issue key.
    final Object links = new LinkCollectionImpl(issueId, null, null, null, null, myApplicationProperties);
    Comparator<Issue> issueComparator;
    try {
      issueComparator = (Comparator<Issue>) CommonHacks.getField(links, "sortOrder");
    } catch (Exception e) {
      issueComparator = Comparator.comparing(JiraFunc.ISSUE_KEY);
    }
    // Links are compared by their other end. Example: for issue 10 with links 10→20 and 30→10,
    // issues 20 and 30 are compared. An end missing from the map sorts last through nullsLast.
    return Comparator.comparing(link -> (link.myChild == issueId ? issues.get(link.myParent) : issues.get(link.myChild)), Comparator.nullsLast(issueComparator));
  }

  /**
   * Holds the two ends of a link as reported by the bulk source, plus the link id.
   */
  private static class IssueLinkData {
    private final long myParent;
    private final long myChild;
    private final long myId;

    IssueLinkData(long parent, long child, long id) {
      myParent = parent;
      myChild = child;
      myId = id;
    }
  }
}
