/*
 * Provides the "subtasks" attribute: for each issue, the list of its sub-task issues as item
 * identities. Loading runs in two phases. preload receives the collection of items, finds the
 * sub-task link type and collects that type's outward links for all the issue ids in one call into
 * a parent-to-children tree index. It stores the index in the context under "issue_subtasks".
 * loadSubtasks then reads that index for each item. When no sub-task link type exists, nothing is
 * stored and loadSubtasks returns null for every item.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.extension.IssueLinksUtil;
import com.almworks.jira.structure.extension.generator.extender.IntArrayTreeIndex;
import com.almworks.jira.structure.extension.generator.extender.IntTreeIndex;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.IntegerStreams;
import com.almworks.structure.commons.issuelink.IssueLinksBulkSource;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubTasksProvider implements AttributeLoaderProvider {
  private final IssueLinkTypeManager myLinkTypeManager;
  private final IssueLinksBulkSource myLinksSource;

  public SubTasksProvider(IssueLinkTypeManager linkTypeManager, IssueLinksBulkSource linksSource) {
    myLinkTypeManager = linkTypeManager;
    myLinksSource = linksSource;
  }

  @Override
  @Nullable
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
      throws StructureProviderException {
    // Any other attribute id returns null, leaving it to other providers.
    if (!"subtasks".equals(attributeSpec.getId()))
      return null;

    // The loader is limited to issue items, and preload must run before the value function, which
    // only reads what preload stored. The cast picks the BiFunction overload of valueFunctionII.
    return AttributeLoaders.itemLoader(attributeSpec.as(ExtendedValueTools.VALUE_FORMAT))
        .itemType("com.almworks.jira.structure:type-issue")
        .preload(this::preload)
        .valueFunctionII((BiFunction<ItemIdentity, ItemAttributeContext, Object>) this::loadSubtasks)
        .build();
  }

  /**
   * One bulk link lookup covers the whole collection instead of a separate lookup per issue.
   */
  private void preload(Collection<ItemIdentity> items, AttributeContext context) {
    // The link type is looked up again on every preload call; the provider does not cache it.
    Long linkTypeId = findSubTaskLinkType();
    if (linkTypeId == null)
      return;

    // Every identity is read as a long id. The issue item type set above keeps these to issue
    // items.
    LongArray issueIds = new LongArray(items.stream().mapToLong(ItemIdentity::getLongId).toArray());
    IntTreeIndex index = new IntArrayTreeIndex();
    // Links of the sub-task type are followed outward from each parent, and each match is passed
    // to index::add. This builds parent to child entries that getChildren reads later.
    IssueLinksUtil.collectMatchingLinkedIssues(issueIds, linkTypeId, LinkDirection.OUTWARD, true, myLinksSource, null, null, null,
        index::add);
    context.putObject("issue_subtasks", index);
  }

  private List<ItemIdentity> loadSubtasks(ItemIdentity item, ItemAttributeContext context) {
    // The index is null when preload stored nothing, for example because there is no sub-task link
    // type.
    IntTreeIndex idx = (IntTreeIndex) context.getObject("issue_subtasks");
    if (idx == null)
      return null;
    // A null iterator means the issue has no recorded children. The value is then null rather than
    // an empty list.
    IntIterator it = idx.getChildren(item.getLongId());
    if (it == null)
      return null;
    // Child ids come back as ints, and each one is wrapped as an issue identity.
    return IntegerStreams.asStream(it).mapToObj(CoreIdentities::issue).collect(Collectors.toList());
  }

  @Nullable
  private Long findSubTaskLinkType() {
    return myLinkTypeManager.getIssueLinkTypes(false).stream()
        .filter(IssueLinkType::isSubTaskLinkType)
        .findFirst()
        .map(IssueLinkType::getId)
        .orElse(null);
  }
}
